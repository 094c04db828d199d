package com.alrivo.wactionstore;

/**
 * Stands in for the query engine's WAction, one entry of a WAction store, which this build does
 * not hold: the type that the store interfaces take.
 */
public class WAction {
}
