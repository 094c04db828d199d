package com.alrivo.analytics.utilities;

import java.util.ArrayList;
import java.util.Collections;

public class IndexMap<V> {
	
	private int minimumKey, maximumKey;
	private ArrayList<V> values = new ArrayList<>();
	
	public IndexMap() {
		this.maximumKey = this.minimumKey = 0;
		// The default map covers key 0 alone with a null value, so values is never empty after
		// construction.
		values.add(null);
	}

	public IndexMap(int index, V value) {
		this.maximumKey = index;
		this.minimumKey = index;
		values.add(value);
	}

	public IndexMap(int indexA, int indexB, V valueA, V valueB) {
		// Starts from key 0, so the range always includes 0 as well as the two keys, and gaps are
		// filled with null.
		this();
		put(indexA, valueA);
		put(indexB, valueB);
	}
	
	public boolean isEmpty() {
		return values.isEmpty();
	}
	public boolean hasIndex(int key) {
		return (key >= minimumKey) && (key <= maximumKey);
	}
	
	public int getMinimumKey() {
		return minimumKey;
	}
	public int getMaximumKey() {
		return maximumKey;
	}
	
	/**
	 * @return value indexed by minimum key
	 */
	public V getMinimum() {
		return values.get(0);
	}
	
	/**
	 * @return value indexed by greatest key
	 */
	public V getMaximum() {
		return values.get(values.size() - 1);
	}
	
	public V get(int key) {
		if (!hasIndex(key))
			return null;
		return getExisting(key);
	}
	
	/**
	 * If key is outside object's range, does the corresponding put operation via putLower or putHigher.
	 * 
	 * @param key
	 * @param value
	 * @return the value held at key just before the final set
	 */
	public V put(int key, V value) {
		if (key < minimumKey) {
			putLower(key, value);
		} else if (key > maximumKey) {
			putHigher(key, value);
		}
		// After extending, the offset from minimumKey is in range. For a newly extended key, set
		// returns the value that putLower or putHigher just stored, not null.
		return values.set(key - minimumKey, value);
	}
	
	/**
	 * Does a get operation but with the assertion that key is in this object's range.
	 * 
	 * @param key
	 * @return value indexed by key
	 */
	public V getExisting(int key) {
		assert hasIndex(key);
		return values.get(key - minimumKey);
	}
	
	/**
	 * Does a put operation but with the assertion that key is strictly less than minimum key.
	 * 
	 * @param key
	 * @param value
	 * @return value indexed by key
	 */
	public V putLower(final int key, V value) {
		assert key < minimumKey;
		// Prepends minimumKey - key nulls; for example a range starting at 5, extended down to 2,
		// adds 3 slots and shifts the others right.
		values.addAll(0, Collections.<V>nCopies(minimumKey - key, null));
		values.set(0, value);
		minimumKey = key;
		return value;
	}
	
	/**
	 * Does a put operation but with the assertion that key is strictly greater than maximum key.
	 * 
	 * @param key
	 * @param value
	 * @return value indexed by key
	 */
	public V putHigher(int key, V value) {
		assert key > maximumKey;
		// Appends key - maximumKey nulls and places the value in the final one.
		values.addAll(values.size(), Collections.<V>nCopies(key - maximumKey, null));
		values.set(values.size() - 1, value);
		maximumKey = key;
		return value;
	}

	/**
	 * The string representation of an IndexMap uses a Functions::listToString to display the values between braces and prepends the key range.
	 */
	@Override
	public String toString() {
		return "(minimumKey: " + minimumKey + ", maximumKey: " + maximumKey 
				+ ", values: " + Functions.listToString("{", "}", ", ", values) + ')';
	}
}
