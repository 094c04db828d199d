package com.alrivo.runtime.utils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * Names of data sets and fields are matched without regard to case.
 */
public class NamePolicy {

	public static <V> Map<String, V> makeNameMap() {
		// Keys that differ only in case share one entry, and the first spelling put is the one
		// kept.
		return new TreeMap<String, V>(String.CASE_INSENSITIVE_ORDER);
	}

	/** The public field of the class with that name. */
	public static Field getField(Class<?> type, String name) throws NoSuchFieldException {
		// Public fields, inherited ones included, are searched. If several differ only in case,
		// the first that getFields returns wins, and that order is unspecified.
		for (Field f : type.getFields()) {
			if (f.getName().equalsIgnoreCase(name)) {
				return f;
			}
		}
		throw new NoSuchFieldException(name + " in " + type.getName());
	}
}
