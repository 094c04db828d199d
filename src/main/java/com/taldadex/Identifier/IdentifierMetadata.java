package com.taldadex.Identifier;

/**
 * How one database stores the names of its objects: the case that unquoted names are folded to and
 * the vendor's own quote characters (TQL names are always quoted with double quotes).
 */
public class IdentifierMetadata {

	/**
	 * AS_IS keeps unquoted names exactly as written.
	 */
	public enum CaseFolding {
		UPPER, LOWER, AS_IS
	}

	private final String dbType;
	private final CaseFolding caseFolding;
	private final char openQuote;
	private final char closeQuote;

	IdentifierMetadata(String dbType, CaseFolding caseFolding, char openQuote, char closeQuote) {
		this.dbType = dbType;
		this.caseFolding = caseFolding;
		this.openQuote = openQuote;
		this.closeQuote = closeQuote;
	}

	String getDbType() {
		return dbType;
	}

	char getOpenQuote() {
		return openQuote;
	}

	char getCloseQuote() {
		return closeQuote;
	}

	/**
	 * Only unquoted parts come here. Example: emp becomes EMP under UPPER and stays emp under
	 * AS_IS.
	 */
	String fold(String unquotedName) {
		switch (caseFolding) {
		case UPPER:
			return unquotedName.toUpperCase();
		case LOWER:
			return unquotedName.toLowerCase();
		default:
			return unquotedName;
		}
	}
}
