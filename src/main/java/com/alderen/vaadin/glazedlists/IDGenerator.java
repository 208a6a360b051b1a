package com.alderen.vaadin.glazedlists;

public interface IDGenerator<E> {
    /** The identity functional interface, for use as an ID generator. */
    public static final IDGenerator IDENTITY = System::identityHashCode;

    Object objectToId(E object);

    static <E> IDGenerator<E> identity() {
        return IDENTITY;
    }
}
