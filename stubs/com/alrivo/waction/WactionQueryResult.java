package com.alrivo.waction;

/**
 * Stands in for the query engine's result of a WAction store query, which this build does not
 * hold: the type that store queries give.
 */
public class WactionQueryResult {
}
