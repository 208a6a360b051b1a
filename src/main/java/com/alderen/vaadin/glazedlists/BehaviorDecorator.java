/*
 * Extension point for container behaviours: each decorator wraps the source list, handles proxied
 * calls of its own functionality interface, and may receive an update callback.
 */
package com.alderen.vaadin.glazedlists;

import ca.odell.glazedlists.EventList;

import java.lang.reflect.Method;
import java.util.function.Consumer;

interface BehaviorDecorator<E> {
    default void initUpdateConsumer(Consumer<E> update_dispatcher) {
        // Nothing by default.
    }

    Class containerFunctionalityClass();

    EventList<E> wrap(EventList<E> source_list, PropertyHandler<E> property_handler);

    Object handleMethod(Method method, Object... args) throws Exception;
}
