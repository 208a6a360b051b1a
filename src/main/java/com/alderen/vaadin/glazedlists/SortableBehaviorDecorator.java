package com.alderen.vaadin.glazedlists;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.vaadin.v7.data.Container;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Makes the container a Container.Sortable: a SortedList orders the rows by the properties of the
 * last sort, compared with the {@link SortablePropertyHandler}'s comparators.
 */
class SortableBehaviorDecorator<E> implements BehaviorDecorator<E> {
    private volatile SortablePropertyHandler<E> property_handler;
    /** Null keeps the list's own order. */
    private volatile Comparator<E> comparator;
    private volatile SortedList<E> sorted_list;

    @Override
    public Class containerFunctionalityClass() {
        return Container.Sortable.class;
    }

    @Override
    public EventList<E> wrap(EventList<E> source_list, PropertyHandler<E> property_handler) {
        this.property_handler = (SortablePropertyHandler<E>) property_handler;
        sorted_list = new SortedList<>(source_list, comparator);
        // The update dispatcher finds an edited row with indexOf, which in the strict mode
        // searches with the comparator and misses a row whose sort key was just edited. Here an
        // edited row keeps its place until the next sort.
        sorted_list.setMode(SortedList.AVOID_MOVING_ELEMENTS);
        return sorted_list;
    }

    @Override
    public Object handleMethod(Method method, Object... args) throws Exception {
        switch (method.getName()) {
            case "getSortableContainerPropertyIds":
                return property_handler.getSortableContainerPropertyIds();
            case "sort":
                sort((Object[]) args[0], (boolean[]) args[1]);
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private void sort(Object[] property_ids, boolean[] ascending) {
        Comparator<E> comparator = null;
        for (int i = 0; i < property_ids.length; i++) {
            Object property_id = property_ids[i];
            Comparator<Object> value_comparator =
                    (Comparator<Object>) property_handler.getPropertyComparator(property_id);
            Comparator<E> by_property = Comparator.comparing(
                    object -> property_handler.getValue(object, property_id), value_comparator);
            // Vaadin takes ascending where the array is shorter than the property IDs.
            if (i < ascending.length && !ascending[i]) {
                by_property = by_property.reversed();
            }
            comparator = (comparator == null) ? by_property : comparator.thenComparing(by_property);
        }
        this.comparator = comparator;
        // setComparator leaves the locking to its caller; it fires one reorder.
        Lock lock = sorted_list.getReadWriteLock().writeLock();
        lock.lock();
        try {
            sorted_list.setComparator(comparator);
        } finally {
            lock.unlock();
        }
    }
}
