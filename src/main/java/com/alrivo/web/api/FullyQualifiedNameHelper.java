/*
 * Offers a static pass-through to DbNameUtility that escapes an array of fully qualified names.
 */
package com.alrivo.web.api;

import com.taldadex.Identifier.DbNameUtility;

public class FullyQualifiedNameHelper {
	public static String[] getEscapedNames(String[] fullyQualifiedNames) {
		return DbNameUtility.getEscapedTQLNames(fullyQualifiedNames);
	}
}
