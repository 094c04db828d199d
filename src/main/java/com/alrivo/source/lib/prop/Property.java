package com.alrivo.source.lib.prop;

import com.alrivo.common.constants.Constant;
import com.taldadex.Identifier.StringParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an adapter's properties.
 */
public class Property {

	private final Map<String, Object> properties;

	public Property(Map<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * Parses the Tables property: entries separated by ';', each a table name (for a writer,
	 * "source,target") followed by optional clauses KEYWORD(value,value,...), e.g.
	 * "HR.EMP,DBO.EMP COLUMNMAP(ID=EMP_ID,NAME=ENAME) KEYCOLUMNS(ID)". The result maps each entry's
	 * name to its clauses, keyed by the upper-cased keyword, in the order written. Separators inside
	 * quotes or parentheses do not count. An absent property gives an empty map.
	 */
	public Map<String, Map<String, String[]>> parseTableProperty() {
		Map<String, Map<String, String[]>> tables = new LinkedHashMap<>();
		Object value = properties == null ? null : properties.get(Constant.TABLES_PROPETY);
		if (value == null) {
			return tables;
		}
		for (String entry : StringParser.split(value.toString(), ';')) {
			entry = entry.trim();
			if (entry.isEmpty()) {
				continue;
			}
			parseEntry(entry, tables);
		}
		return tables;
	}

	private static void parseEntry(String entry, Map<String, Map<String, String[]>> tables) {
		Map<String, String[]> clauses = new LinkedHashMap<>();
		int open = findOpenParenthesis(entry, 0);
		if (open < 0) {
			tables.put(entry, clauses);
			return;
		}
		int keywordStart = keywordStart(entry, open);
		String name = entry.substring(0, keywordStart).trim();
		if (name.isEmpty() || !Character.isWhitespace(entry.charAt(keywordStart - 1))) {
			throw new IllegalArgumentException("No table name before '" + entry.substring(keywordStart) + "' in the Tables property");
		}
		int pos = keywordStart;
		while (pos < entry.length()) {
			open = findOpenParenthesis(entry, pos);
			if (open < 0) {
				throw new IllegalArgumentException("Unexpected text '" + entry.substring(pos).trim() + "' after table " + name);
			}
			String keyword = entry.substring(pos, open).trim();
			if (keyword.isEmpty() || !keyword.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				throw new IllegalArgumentException("Bad option '" + keyword + "' for table " + name);
			}
			int close = findCloseParenthesis(entry, open);
			if (close < 0) {
				throw new IllegalArgumentException("Unclosed '(' after " + keyword + " for table " + name);
			}
			String inner = entry.substring(open + 1, close).trim();
			String[] values = inner.isEmpty() ? new String[0] : StringParser.split(inner, ',');
			for (int i = 0; i < values.length; i++) {
				values[i] = values[i].trim();
			}
			clauses.put(keyword.toUpperCase(), values);
			pos = close + 1;
			while (pos < entry.length() && Character.isWhitespace(entry.charAt(pos))) {
				pos++;
			}
		}
		tables.put(name, clauses);
	}

	private static int keywordStart(String entry, int open) {
		int i = open;
		while (i > 0 && Character.isWhitespace(entry.charAt(i - 1))) {
			i--;
		}
		while (i > 0 && (Character.isLetterOrDigit(entry.charAt(i - 1)) || entry.charAt(i - 1) == '_')) {
			i--;
		}
		return i;
	}

	private static int findOpenParenthesis(String text, int from) {
		int i = from;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'' || c == '`') {
				i = skipQuoted(text, i, c);
				continue;
			}
			if (c == '(') {
				return i;
			}
			i++;
		}
		return -1;
	}

	private static int findCloseParenthesis(String text, int open) {
		int depth = 0;
		int i = open;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'' || c == '`') {
				i = skipQuoted(text, i, c);
				continue;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
			i++;
		}
		return -1;
	}

	private static int skipQuoted(String text, int start, char quote) {
		int i = start + 1;
		while (i < text.length()) {
			if (text.charAt(i) == quote) {
				if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		return text.length();
	}
}
