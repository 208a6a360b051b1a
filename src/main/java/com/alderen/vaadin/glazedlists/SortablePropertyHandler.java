/*
 * Adds to a property handler the IDs of sortable properties and a comparator for each.
 */
package com.alderen.vaadin.glazedlists;

import java.util.Collection;
import java.util.Comparator;

public interface SortablePropertyHandler<E> extends PropertyHandler<E> {
    Collection<?> getSortableContainerPropertyIds();

    Comparator<?> getPropertyComparator(Object property_id);
}
