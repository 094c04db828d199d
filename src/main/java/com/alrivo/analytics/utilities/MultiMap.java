package com.alrivo.analytics.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class MultiMap<K, V> extends TreeMap<K, ArrayList<V>> {
	
	public V removeLast(K key) {
		ArrayList<V> value = get(key);
		if (value != null) {
			// Takes the most recently added value; a key whose list becomes empty is dropped, so
			// no key maps to an empty list.
			V element = value.remove(value.size() - 1);
			if (value.isEmpty())
				remove(key);
			return element;
		}
		return null;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean remove(Object key, Object value) {
		ArrayList values = get(key);
		if (values != null) {
			values.remove(value);
			if (values.isEmpty())
				remove(key);
			// Returns true whenever the key is present, even if value was not in its list.
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the values in valueList from the lists of every key in keyList, dropping keys whose list becomes empty.
	 * 
	 * @param keyList
	 * @param valueList
	 */
	public void remove(Collection<K> keyList, Collection<V> valueList) {
		ArrayList<V> values;
		for (K key : keyList) {
			if ((values = get(key)) != null) {
				values.removeAll(valueList);
				if (values.isEmpty())
					remove(key);
			}
		}
	}
	
	/**
	 * Appends value to the list of key, creating the list if needed.
	 * @param key
	 * @param value
	 */
	public void add(K key, V value) {
		ArrayList<V> values = get(key);
		if (values != null) {
			values.add(value);
		} else {
			values = new ArrayList<>();
			values.add(value);
			put(key, values);
		}
	}
	
	public List<V> update(K key, V value) {
		List<V> values = new ArrayList<>();
		values.add(value);
		// Replaces every value of key with a single-value list and returns the old list, or null.
		return put(key, (ArrayList<V>) values);
	}
	
}
