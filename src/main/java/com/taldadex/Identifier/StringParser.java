package com.taldadex.Identifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Splitting and matching of database object names written in TQL. A name has dot-separated parts
 * (catalog.schema.table, schema.table or table); a part in double quotes (or the vendor's quotes:
 * back ticks, square brackets) is taken literally, with a doubled quote standing for one quote. A
 * trailing '%' or '*' outside quotes is a wildcard.
 */
public class StringParser {

	private static final char TQL_QUOTE = '"';

	/**
	 * Splits the text at each separator that is outside quotes and parentheses. Every piece is
	 * kept, empty ones included, untrimmed.
	 */
	public static String[] split(String text, char separator) {
		List<String> pieces = new ArrayList<>();
		int depth = 0;
		int start = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// Single quotes also open a section here, so a separator inside a string literal does
			// not split.
			char close = closingQuote(c);
			// When the separator is itself a quote character, it splits like any other separator
			// instead of opening a section.
			if (close != 0 && c != separator) {
				i = skipQuoted(text, i, close);
				continue;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')' && depth > 0) {
				depth--;
			} else if (c == separator && depth == 0) {
				pieces.add(text.substring(start, i));
				start = i + 1;
			}
			i++;
		}
		// The text after the last separator is always added. "a.b." gives "a", "b", "", and an
		// empty text gives one empty piece.
		pieces.add(text.substring(start));
		return pieces.toArray(new String[0]);
	}

	/**
	 * True when the character at the index is '%' or '*' and lies outside any quoted part.
	 */
	public static boolean isWildcard(String name, int index) {
		if (name == null || index < 0 || index >= name.length()) {
			return false;
		}
		char c = name.charAt(index);
		if (c != '%' && c != '*') {
			return false;
		}
		int i = 0;
		while (i < index) {
			char close = closingQuote(name.charAt(i));
			if (close != 0) {
				i = skipQuoted(name, i, close);
				// The quoted section runs past the index, so the character lies inside quotes.
				if (i > index) {
					return false;
				}
				continue;
			}
			i++;
		}
		return true;
	}

	/**
	 * True when the two dotted names agree part by part, compared from the last part backwards over
	 * as many parts as the shorter name has, so "HR.EMP" matches "ORCL.HR.EMP". A part ending in a
	 * wildcard matches every part that starts with the text before it. Quoted parts compare
	 * without their quotes; all other text compares exactly.
	 */
	public static boolean matchParts(String first, String second) {
		if (first == null || second == null) {
			return false;
		}
		List<Part> firstParts = parts(first);
		List<Part> secondParts = parts(second);
		int count = Math.min(firstParts.size(), secondParts.size());
		if (count == 0) {
			return false;
		}
		// Example: for HR.EMP against ORCL.HR.EMP, EMP is compared with EMP, then HR with HR; ORCL
		// is never looked at.
		for (int i = 1; i <= count; i++) {
			Part a = firstParts.get(firstParts.size() - i);
			Part b = secondParts.get(secondParts.size() - i);
			if (!a.matches(b)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The dot-separated parts of a name, each trimmed.
	 */
	static List<String> rawParts(String name) {
		List<String> parts = new ArrayList<>();
		for (String piece : split(name, '.')) {
			// Trimming makes "HR . EMP" give the same parts as HR.EMP. Spaces inside quotes are
			// kept.
			parts.add(piece.trim());
		}
		return parts;
	}

	/**
	 * The text of a part inside the given quotes, with doubled closing quotes undone, or null when
	 * the part is not quoted that way.
	 */
	static String unquote(String part, char open, char close) {
		// Both quotes must be present, so a single quote character alone is not a quoted part.
		if (part.length() >= 2 && part.charAt(0) == open && part.charAt(part.length() - 1) == close) {
			String inner = part.substring(1, part.length() - 1);
			// Example: "a""b" gives a"b, and [a]]b] gives a]b.
			return inner.replace(String.valueOf(close) + close, String.valueOf(close));
		}
		return null;
	}

	static String unquoteAny(String part) {
		String text = unquote(part, TQL_QUOTE, TQL_QUOTE);
		if (text == null) {
			text = unquote(part, '`', '`');
		}
		if (text == null) {
			text = unquote(part, '[', ']');
		}
		return text;
	}

	private static List<Part> parts(String name) {
		List<Part> parts = new ArrayList<>();
		for (String raw : rawParts(name)) {
			String unquoted = unquoteAny(raw);
			if (unquoted != null) {
				// Quoted text is never a wildcard: a quoted EMP% matches only the exact text EMP%.
				parts.add(new Part(unquoted, false));
			} else if (isWildcard(raw, raw.length() - 1)) {
				parts.add(new Part(raw.substring(0, raw.length() - 1), true));
			} else {
				parts.add(new Part(raw, false));
			}
		}
		return parts;
	}

	private static char closingQuote(char c) {
		switch (c) {
		case '"':
		// Single quotes count here only for skipping over literals; unquoteAny never strips them.
		case '\'':
		case '`':
			return c;
		case '[':
			return ']';
		default:
			return 0;
		}
	}

	/**
	 * The index just after the quoted section that opens at start; an unclosed quote runs to the
	 * end of the text.
	 */
	private static int skipQuoted(String text, int start, char close) {
		int i = start + 1;
		while (i < text.length()) {
			if (text.charAt(i) == close) {
				// A doubled closing quote stands for one quote and does not end the section.
				if (i + 1 < text.length() && text.charAt(i + 1) == close) {
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		return text.length();
	}

	private static final class Part {
		final String text;
		final boolean wildcard;

		Part(String text, boolean wildcard) {
			this.text = text;
			this.wildcard = wildcard;
		}

		boolean matches(Part other) {
			if (wildcard) {
				// A wildcard part matches any part that starts with its prefix, so a lone "%"
				// matches every part.
				return other.text.startsWith(text);
			}
			if (other.wildcard) {
				return text.startsWith(other.text);
			}
			return text.equals(other.text);
		}
	}
}
