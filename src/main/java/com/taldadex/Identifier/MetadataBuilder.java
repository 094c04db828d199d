/*
 * Maps a database type to a new IdentifierMetadata holding its case folding and quote pair. For
 * example, " Oracle " becomes type "oracle", with upper-case folding and double quotes.
 */
package com.taldadex.Identifier;

import com.taldadex.Identifier.IdentifierMetadata.CaseFolding;

/**
 * Identifier rules per database type, the type being the JDBC sub-protocol (oracle, mysql,
 * postgresql, sqlserver, derby, ...).
 */
public class MetadataBuilder {

	public static IdentifierMetadata build(String dbType) {
		if (dbType == null) {
			// Null gets the same exception type as an unknown database type.
			throw new UnsupportedOperationException("No database type given for identifier handling");
		}
		// The metadata keeps the trimmed, lower-cased type, while the error message shows the raw
		// input.
		String type = dbType.trim().toLowerCase();
		switch (type) {
		case "oracle":
		case "derby":
		case "db2":
		case "hana":
		case "snowflake":
			return new IdentifierMetadata(type, CaseFolding.UPPER, '"', '"');
		case "postgresql":
		case "postgres":
		case "redshift":
			return new IdentifierMetadata(type, CaseFolding.LOWER, '"', '"');
		case "mysql":
		case "mariadb":
		case "memsql":
			return new IdentifierMetadata(type, CaseFolding.AS_IS, '`', '`');
		case "sqlserver":
		case "mssql":
		case "sybase":
			return new IdentifierMetadata(type, CaseFolding.AS_IS, '[', ']');
		default:
			throw new UnsupportedOperationException("Identifier handling is not supported for database type " + dbType);
		}
	}
}
