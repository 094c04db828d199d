/*
 * Declares how a keyed store is read: full, simple and statistics queries, range or equality
 * lookups on an indexed attribute, and access by key, keys or entries.
 */
package com.alrivo.distribution;

import java.util.Map;
import java.util.Set;

public interface Queryable<K, V> {
	Map<K, Map<String, Object>> query(WAQuery<K, V> query);
	void simpleQuery(WASimpleQuery<K,V> query);
	WAQuery.ResultStats queryStats(WAQuery<K,V> query);
	<I> Map<K, V> getIndexedRange(String attribute, final I from, final I to);
	<I> Map<K, V> getIndexedEqual(String attribute, final I to);

	public V get(K key);
	public Set<K> localKeys(); 
	public Map<K, V> localEntries();
}
