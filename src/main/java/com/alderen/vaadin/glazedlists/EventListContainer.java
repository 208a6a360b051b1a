package com.alderen.vaadin.glazedlists;

import ca.odell.glazedlists.EventList;

import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;

/**
 * A Vaadin container that shows the rows of an {@link EventList} and follows its changes.
 */
public interface EventListContainer<E> extends Container {
    /** The list the caller handed in, without the lists that features put over it. */
    EventList<E> getSource();

    /** The list the container shows: the caller's list as filtered or sorted by features. */
    EventList<E> getTransformedSource();

    /** Shows another list, keeping the features, and fires one full item set change. */
    void setSource(EventList<E> source_list);

    /** Lets go of the lists; any later call but dispose throws IllegalStateException. */
    void dispose();

    /** The row object with this ID, or null when the container has none. */
    E getSourceObject(Object item_id);

    /** The row object behind an item of this container, or null for a null item. */
    E getSourceObject(Item item);
}
