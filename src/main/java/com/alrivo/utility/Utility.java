package com.alrivo.utility;

import java.util.ArrayList;
import java.util.List;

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

	/**
	 * A role name in the "namespace:role" form; "namespace.role" is converted, other text is
	 * returned as given.
	 */
	public static String convertStringToRoleFormat(String roleName) {
		if (roleName == null || roleName.indexOf(':') >= 0) {
			return roleName;
		}
		int dot = roleName.indexOf('.');
		return dot < 0 ? roleName : roleName.substring(0, dot) + ":" + roleName.substring(dot + 1);
	}

	public static List<String> convertStringToRoleFormat(List<String> roleNames) {
		List<String> result = new ArrayList<String>();
		for (String roleName : roleNames) {
			result.add(convertStringToRoleFormat(roleName));
		}
		return result;
	}
}
