package com.alrivo.utility;

/**
 * Helpers for "namespace.name" object names.
 */
public class Utility {

	/**
	 * The name part of "namespace.name", or the whole text when it has no namespace.
	 */
	public static String splitName(String fullName) {
		if (fullName == null) {
			return null;
		}
		int dot = fullName.lastIndexOf('.');
		return dot < 0 ? fullName : fullName.substring(dot + 1);
	}

	/**
	 * The namespace part of "namespace.name", or null when the text has no namespace.
	 */
	public static String splitDomain(String fullName) {
		if (fullName == null) {
			return null;
		}
		int dot = fullName.lastIndexOf('.');
		return dot < 0 ? null : fullName.substring(0, dot);
	}

	public static String convertToFullName(String namespace, String name) {
		return namespace == null || namespace.isEmpty() ? name : namespace + "." + name;
	}
}
