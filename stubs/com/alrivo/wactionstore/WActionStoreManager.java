package com.alrivo.wactionstore;

/**
 * Stands in for the query engine's manager of WAction store backends, which this build does not
 * hold: the type that a store names as its manager.
 */
public class WActionStoreManager {
}
