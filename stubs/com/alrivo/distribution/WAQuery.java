package com.alrivo.distribution;

/**
 * Stands in for the query engine's distributed query over a keyed store, which this build does
 * not hold: the type, and that of its statistics, that the queryable stores name.
 */
public interface WAQuery<K, V> {

	class ResultStats {
	}
}
