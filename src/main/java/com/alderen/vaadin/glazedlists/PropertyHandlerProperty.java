package com.alderen.vaadin.glazedlists;

import com.vaadin.v7.data.Property;

import java.util.function.Consumer;

/**
 * A Vaadin property of one row's object, read and written by the {@link PropertyHandler}.
 */
class PropertyHandlerProperty<E> implements Property<Object> {
    private final E object;
    private final Object property_id;
    private final PropertyHandler<E> property_handler;
    private final Consumer<E> update_dispatcher;

    PropertyHandlerProperty(E object, Object property_id, PropertyHandler<E> property_handler,
            Consumer<E> update_dispatcher) {
        this.object = object;
        this.property_id = property_id;
        this.property_handler = property_handler;
        this.update_dispatcher = update_dispatcher;
    }

    @Override
    public Object getValue() {
        return property_handler.getValue(object, property_id);
    }

    /**
     * Writes the value, then has the row re-set in the list so that listeners hear of the change.
     */
    @Override
    public void setValue(Object value) throws ReadOnlyException {
        if (property_handler.isReadOnly()) {
            throw new ReadOnlyException();
        }
        property_handler.setValue(object, property_id, value);
        update_dispatcher.accept(object);
    }

    @Override
    public Class<?> getType() {
        return property_handler.getType(property_id);
    }

    @Override
    public boolean isReadOnly() {
        return property_handler.isReadOnly();
    }

    @Override
    public void setReadOnly(boolean read_only) {
        throw new UnsupportedOperationException();
    }
}
