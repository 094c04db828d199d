/*
 * A query that runs against a Queryable store, collects values from Waction sources, and merges
 * partial result lists.
 */
package com.alrivo.distribution;

import com.alrivo.waction.Waction;

import java.util.Collection;
import java.util.List;

public interface WASimpleQuery<K, V> {
	List<V> executeQuery(Queryable<K,V> cache);
	void addQueryResults(Iterable<Waction> source, Collection<V> qResults);
	List<V> getQueryResults();
	void mergeQueryResults(List<V> oneResult);
}
