package com.alderen.vaadin.glazedlists;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * A Vaadin item over one row's object, whose properties are read and written by the
 * {@link PropertyHandler}.
 */
class PropertyHandlerItem<E> implements Item {
    private final E object;
    private final PropertyHandler<E> property_handler;
    private final Consumer<E> update_dispatcher;

    PropertyHandlerItem(E object, PropertyHandler<E> property_handler,
            Consumer<E> update_dispatcher) {
        this.object = object;
        this.property_handler = property_handler;
        this.update_dispatcher = update_dispatcher;
    }

    E getObject() {
        return object;
    }

    @Override
    public Property getItemProperty(Object id) {
        // Vaadin's filters take null for a property the item does not have.
        if (!property_handler.getPropertyIds().contains(id)) {
            return null;
        }
        return new PropertyHandlerProperty<>(object, id, property_handler, update_dispatcher);
    }

    @Override
    public Collection<?> getItemPropertyIds() {
        return property_handler.getPropertyIds();
    }

    @Override
    public boolean addItemProperty(Object id, Property property)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeItemProperty(Object id) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
}
