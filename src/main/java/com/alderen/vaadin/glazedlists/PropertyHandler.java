/*
 * Supplies the property IDs of an element type, their types, and read and write access to property
 * values on given objects.
 */
package com.alderen.vaadin.glazedlists;

import java.util.Collection;

public interface PropertyHandler<E> {
    Collection<?> getPropertyIds();

    Class<?> getType(Object property_id);

    Object getValue(E object, Object property_id);

    void setValue(E object, Object property_id, Object value) throws UnsupportedOperationException;

    boolean isReadOnly();
}
