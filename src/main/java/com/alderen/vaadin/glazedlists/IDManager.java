package com.alderen.vaadin.glazedlists;

import ca.odell.glazedlists.EventList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Maps the rows of the container's list to item IDs, made from each row's object by an
 * {@link IDGenerator}, and back. Answers for unknown IDs as Vaadin's Container.Indexed does.
 */
class IDManager<E> {
    private final IDGenerator<E> id_generator;
    private volatile EventList<E> source_list;

    IDManager(IDGenerator<E> id_generator) {
        this.id_generator = Objects.requireNonNull(id_generator);
    }

    void setSource(EventList<E> source_list) {
        this.source_list = source_list;
    }

    void dispose() {
        source_list = null;
    }

    int size() {
        return read(List::size);
    }

    boolean containsId(Object item_id) {
        return indexOfId(item_id) >= 0;
    }

    E getSourceObject(Object item_id) {
        return read(list -> {
            int index = indexOf(list, item_id);
            return index < 0 ? null : list.get(index);
        });
    }

    /** Fewer IDs than asked for when the list ends first. */
    List<Object> getItemIds(int start, int count) {
        return read(list -> {
            List<Object> item_ids = new ArrayList<>();
            for (int index = start; index - start < count && index < list.size(); index++) {
                item_ids.add(id_generator.objectToId(list.get(index)));
            }
            return item_ids;
        });
    }

    Object getIdByIndex(int index) {
        return read(list -> id_generator.objectToId(list.get(index)));
    }

    /** The ID that a removed or replaced row had; its index is not needed to tell it. */
    Object getIdForOldValue(int index, E old_value) {
        return id_generator.objectToId(old_value);
    }

    int indexOfId(Object item_id) {
        return read(list -> indexOf(list, item_id));
    }

    Object nextItemId(Object item_id) {
        return read(list -> {
            int index = indexOf(list, item_id);
            return index < 0 || index + 1 >= list.size() ? null
                    : id_generator.objectToId(list.get(index + 1));
        });
    }

    Object prevItemId(Object item_id) {
        return read(list -> {
            int index = indexOf(list, item_id);
            return index <= 0 ? null : id_generator.objectToId(list.get(index - 1));
        });
    }

    Object firstItemId() {
        return read(list -> list.isEmpty() ? null : id_generator.objectToId(list.get(0)));
    }

    Object lastItemId() {
        return read(list -> list.isEmpty() ? null
                : id_generator.objectToId(list.get(list.size() - 1)));
    }

    boolean isFirstId(Object item_id) {
        return item_id != null && item_id.equals(firstItemId());
    }

    boolean isLastId(Object item_id) {
        return item_id != null && item_id.equals(lastItemId());
    }

    private int indexOf(List<E> list, Object item_id) {
        for (int index = 0; index < list.size(); index++) {
            if (id_generator.objectToId(list.get(index)).equals(item_id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Reads under the list's read lock, which the thread may take while it holds the write lock.
     */
    private <T> T read(Function<EventList<E>, T> reader) {
        EventList<E> list = source_list;
        list.getReadWriteLock().readLock().lock();
        try {
            return reader.apply(list);
        } finally {
            list.getReadWriteLock().readLock().unlock();
        }
    }
}
