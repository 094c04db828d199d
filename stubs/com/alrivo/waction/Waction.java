package com.alrivo.waction;

/**
 * Stands in for the query engine's WAction, a result row of a store, which this build does not
 * hold: the type that distributed queries collect.
 */
public class Waction {
}
