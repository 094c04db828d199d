package com.taldadex.Identifier;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Writes database object names (as the database stores them) in the form TQL reads back unchanged.
 */
public class DbNameUtility {

	/**
	 * A plain identifier is a letter or underscore followed by letters, digits, '_', '$' or '#',
	 * all in one case. Mixed case such as MyTable matches neither pattern.
	 */
	private static final Pattern PLAIN_UPPER = Pattern.compile("[A-Z_][A-Z0-9_$#]*");
	private static final Pattern PLAIN_LOWER = Pattern.compile("[a-z_][a-z0-9_$#]*");

	/**
	 * Escapes each dotted name part by part. A part stays bare when it is a plain identifier in one
	 * case (optionally ending in a '%' or '*' wildcard) or is already in double quotes; any other
	 * part is put in double quotes, its own double quotes doubled. A null name stays null.
	 */
	public static String[] getEscapedTQLNames(String[] fullyQualifiedNames) {
		if (fullyQualifiedNames == null) {
			return null;
		}
		String[] escaped = new String[fullyQualifiedNames.length];
		for (int i = 0; i < fullyQualifiedNames.length; i++) {
			escaped[i] = escape(fullyQualifiedNames[i]);
		}
		return escaped;
	}

	private static String escape(String name) {
		if (name == null) {
			return null;
		}
		List<String> parts = new ArrayList<>();
		for (String part : StringParser.rawParts(name)) {
			parts.add(escapePart(part));
		}
		return String.join(".", parts);
	}

	private static String escapePart(String part) {
		// A part already in double quotes is returned as is; its inner text is not checked.
		if (StringParser.unquote(part, '"', '"') != null) {
			return part;
		}
		String body = StringParser.isWildcard(part, part.length() - 1) ? part.substring(0, part.length() - 1) : part;
		// A lone wildcard, "%" or "*", stays bare.
		if (body.isEmpty() && !part.isEmpty()) {
			return part;
		}
		if (PLAIN_UPPER.matcher(body).matches() || PLAIN_LOWER.matcher(body).matches()) {
			return part;
		}
		// Example: My Table becomes "My Table", and a"b becomes "a""b".
		return '"' + part.replace("\"", "\"\"") + '"';
	}
}
