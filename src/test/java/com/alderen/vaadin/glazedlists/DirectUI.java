package com.alderen.vaadin.glazedlists;

import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Container;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * A UI that runs access tasks at once in place of a Vaadin session, and readers of what a
 * container shows and fires.
 */
class DirectUI extends UI {
    @Override
    protected void init(VaadinRequest request) {
    }

    @Override
    public Future<Void> access(Runnable task) {
        task.run();
        return null;
    }

    /** The ID that the factory's container gives a row. */
    static Object id(Object row) {
        return System.identityHashCode(row);
    }

    /** Block events as "+start-end" and "Xstart-end", any other change as "full". */
    static List<String> events(Container container) {
        List<String> events = new ArrayList<>();
        ((Container.ItemSetChangeNotifier) container).addItemSetChangeListener(event ->
                events.add(event instanceof Container.Indexed.ItemAddEvent
                        || event instanceof Container.Indexed.ItemRemoveEvent
                        ? event.toString() : "full"));
        return events;
    }

    static String names(Container container) {
        return container.getItemIds().stream()
                .map(id -> String.valueOf(container.getContainerProperty(id, "name").getValue()))
                .collect(Collectors.joining(" "));
    }
}
