package com.alrivo.runtime.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection makers.
 */
public class Factory {

	public static <T> List<T> makeList() {
		return new ArrayList<T>();
	}

	/**
	 * Keeps insertion order, unlike makeMap, whose iteration order is unspecified.
	 */
	public static <K, V> Map<K, V> makeLinkedMap() {
		return new LinkedHashMap<K, V>();
	}

	public static <K, V> Map<K, V> makeMap() {
		return new HashMap<K, V>();
	}

	/** A map keyed by names that keeps the order of insertion. */
	public static <V> Map<String, V> makeNameLinkedMap() {
		return new LinkedHashMap<String, V>();
	}
}
