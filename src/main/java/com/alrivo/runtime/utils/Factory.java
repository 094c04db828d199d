package com.alrivo.runtime.utils;

import java.util.ArrayList;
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

	public static <K, V> Map<K, V> makeLinkedMap() {
		return new LinkedHashMap<K, V>();
	}
}
