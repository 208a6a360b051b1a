package com.alderen.vaadin.glazedlists;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;

import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Container.Filter;
import com.vaadin.v7.data.Item;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Makes the container a Container.Filterable: a FilterList keeps the rows that pass every filter.
 */
class FilterableBehaviorDecorator<E> implements BehaviorDecorator<E> {
    private final List<Filter> filters = new CopyOnWriteArrayList<>();
    private volatile Consumer<E> update_dispatcher;
    private volatile PropertyHandler<E> property_handler;
    private volatile FilterList<E> filter_list;

    @Override
    public void initUpdateConsumer(Consumer<E> update_dispatcher) {
        this.update_dispatcher = update_dispatcher;
    }

    @Override
    public Class containerFunctionalityClass() {
        return Container.Filterable.class;
    }

    @Override
    public EventList<E> wrap(EventList<E> source_list, PropertyHandler<E> property_handler) {
        this.property_handler = property_handler;
        filter_list = new FilterList<>(source_list, this::passesFilters);
        return filter_list;
    }

    @Override
    public Object handleMethod(Method method, Object... args) throws Exception {
        switch (method.getName()) {
            case "addContainerFilter":
                filters.add((Filter) args[0]);
                break;
            case "removeContainerFilter":
                // A filter that was never added changes nothing.
                if (!filters.remove(args[0])) {
                    return null;
                }
                break;
            case "removeAllContainerFilters":
                filters.clear();
                break;
            case "getContainerFilters":
                return Collections.unmodifiableList(new ArrayList<>(filters));
            default:
                throw new UnsupportedOperationException(method.getName());
        }
        // setMatcher re-filters every row under the list's write lock, and the listener hears
        // of the rows that leave or come back.
        filter_list.setMatcher(this::passesFilters);
        return null;
    }

    private boolean passesFilters(E object) {
        // The same ID that the factory's ID manager gives the row.
        Object item_id = IDGenerator.<E>identity().objectToId(object);
        Item item = new PropertyHandlerItem<>(object, property_handler, update_dispatcher);
        return filters.stream().allMatch(filter -> filter.passesFilter(item_id, item));
    }
}
