package com.taldadex.Identifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A name written in TQL turned into the form the database itself stores: each dot-separated part
 * that is quoted (double quotes, or the vendor's quotes) keeps its text without the quotes, and each
 * unquoted part is folded to the database's case. Text that is not a name (a quoted literal, an
 * '@' function or a '$' variable) stays as written.
 */
public class NormalIdentifier {

	private final String name;

	public NormalIdentifier(String tqlName, IdentifierMetadata metadata) {
		this.name = normalize(tqlName, metadata);
	}

	public String getName() {
		return name;
	}

	private static String normalize(String tqlName, IdentifierMetadata metadata) {
		if (tqlName == null) {
			return null;
		}
		String text = tqlName.trim();
		// An empty name, a quoted literal, an '@' function or a '$' variable comes back trimmed
		// but otherwise unchanged.
		if (text.isEmpty() || text.startsWith("'") || text.startsWith("@") || text.startsWith("$")) {
			return text;
		}
		List<String> parts = new ArrayList<>();
		for (String part : StringParser.rawParts(text)) {
			// Double quotes are tried before the vendor's own. Example for Oracle: hr."Emp"
			// becomes HR.Emp; for MySQL, "a" and `a` both give a.
			String unquoted = StringParser.unquote(part, '"', '"');
			if (unquoted == null) {
				unquoted = StringParser.unquote(part, metadata.getOpenQuote(), metadata.getCloseQuote());
			}
			parts.add(unquoted != null ? unquoted : metadata.fold(part));
		}
		return String.join(".", parts);
	}
}
