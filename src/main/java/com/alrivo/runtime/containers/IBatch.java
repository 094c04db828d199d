package com.alrivo.runtime.containers;

/**
 * The events of one batch, in order.
 */
public interface IBatch<T> extends Iterable<T> {

    /**
     * The size may be 0. first() then returns null.
     */
    int size();

    /**
     * @return the first event, or null for an empty batch
     */
    T first();
}
