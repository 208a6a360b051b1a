package com.alderen.vaadin.glazedlists;

import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * The tests' row, its property handler, a UI that runs access tasks at once in place of a Vaadin
 * session, and readers of what a container shows and fires.
 */
class TestRow {
    String name;
    Integer age;

    TestRow(String name, Integer age) {
        this.name = name;
        this.age = age;
    }

    static class Handler implements SortablePropertyHandler<TestRow> {
        boolean read_only;

        @Override
        public Collection<?> getPropertyIds() {
            return Arrays.asList("name", "age");
        }

        @Override
        public Class<?> getType(Object property_id) {
            return "name".equals(property_id) ? String.class : Integer.class;
        }

        @Override
        public Object getValue(TestRow row, Object property_id) {
            return "name".equals(property_id) ? row.name : row.age;
        }

        @Override
        public void setValue(TestRow row, Object property_id, Object value) {
            if ("name".equals(property_id)) {
                row.name = (String) value;
            } else {
                row.age = (Integer) value;
            }
        }

        @Override
        public boolean isReadOnly() {
            return read_only;
        }

        @Override
        public Collection<?> getSortableContainerPropertyIds() {
            return getPropertyIds();
        }

        @Override
        public Comparator<?> getPropertyComparator(Object property_id) {
            return Comparator.naturalOrder();
        }
    }

    static class DirectUI extends UI {
        @Override
        protected void init(VaadinRequest request) {
        }

        @Override
        public Future<Void> access(Runnable task) {
            task.run();
            return null;
        }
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
