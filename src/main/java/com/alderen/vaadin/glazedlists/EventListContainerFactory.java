package com.alderen.vaadin.glazedlists;

import ca.odell.glazedlists.EventList;

import com.vaadin.v7.data.Container;
import com.vaadin.ui.UI;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds {@link EventListContainer} instances as dynamic proxies.
 */
public class EventListContainerFactory {

    /**
     * The features that can be optionally added to a container.
     */
    public static enum Feature {
        FILTERABLE, SORTABLE
    }

    /**
     * Create a new container that will contain the list and will have
     * the requested additional features.
     *
     * @param source_list the list from which to fire events regarding
     * changes in the container's contents.
     * @param property_handler the logic for accessing data in each row
     * of the container.
     * @param associated_ui the UI for which this container will be used.
     * @param features the optional features the container should support.
     * @return a container populated with the contents of the specified list.
     */
    public static <E> EventListContainer<E> create(EventList<E> source_list,
            PropertyHandler<E> property_handler, UI associated_ui,
            Feature... features) {

        List<BehaviorDecorator<E>> decorators = new LinkedList<>();
        List<Class> interfaces = new LinkedList<>();
        // Only the handler's directly declared interfaces are copied, minus InvocationHandler
        // itself, so the proxy exposes whatever container interfaces the handler class declares.
        for (Class ifc : EventListContainerInvocationHandler.class.getInterfaces()) {
            if (!ifc.equals(InvocationHandler.class)) {
                interfaces.add(ifc);
            }
        }

        // Listing a feature twice adds its interface twice, and Proxy.newProxyInstance rejects
        // repeated interfaces with IllegalArgumentException. No features gives a container without
        // filtering or sorting.
        for (Feature feature : features) {
            switch (feature) {
                case FILTERABLE:
                    interfaces.add(Container.Filterable.class);
                    decorators.add(new FilterableBehaviorDecorator<E>());
                    break;
                case SORTABLE:
                    interfaces.add(Container.Sortable.class);
                    decorators.add(new SortableBehaviorDecorator<E>());
                    break;
                default:
                    // This is reached only if a Feature constant is added without a case here.
                    assert false : "Unhandled feature: " + feature;
                    throw new UnsupportedOperationException("Unhandled feature: " + feature);
            }
        }

        // A limit of 0 fires every block event as it is built.
        InvocationHandler handler = new EventListContainerInvocationHandler<>(source_list,
                property_handler, new IDManager<>(IDGenerator.<E>identity()), associated_ui,
                decorators, 0);

        Object proxy = Proxy.newProxyInstance(
                EventListContainerFactory.class.getClassLoader(),
                interfaces.toArray(new Class[interfaces.size()]), handler);

        // This cast works only if one of the collected interfaces is or extends
        // EventListContainer.
        return (EventListContainer) proxy;
    }
}
