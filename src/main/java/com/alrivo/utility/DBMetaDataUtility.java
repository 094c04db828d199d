package com.alrivo.utility;

import com.alrivo.common.constants.Constant;
import com.alrivo.source.lib.prop.Property;
import com.taldadex.Identifier.IdentifierMetadata;
import com.taldadex.Identifier.MetadataBuilder;
import com.taldadex.Identifier.NormalIdentifier;
import com.taldadex.Identifier.StringParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the database side of adapter properties: the connection URL, the database type it names,
 * and the table lists, with names turned into the form the database stores them.
 */
public class DBMetaDataUtility {

	/**
	 * Database types (JDBC sub-protocols) whose tables can be validated, with their product names.
	 */
	public static final Map<String, String> SUPPORTED_DBS;

	static {
		Map<String, String> dbs = new LinkedHashMap<>();
		dbs.put("oracle", "Oracle");
		dbs.put("mysql", "MySQL");
		dbs.put("postgresql", "PostgreSQL");
		dbs.put("sqlserver", "SQL Server");
		dbs.put("derby", "Derby");
		// Callers cannot change the set. Insertion order fixes the order in which getConnURL tries
		// prefixes.
		SUPPORTED_DBS = Collections.unmodifiableMap(dbs);
	}

	/**
	 * The ConnectionURL property as a JDBC URL: a value that starts with a supported database type
	 * but lacks "jdbc:" gets it; any other value is returned as it is. Null when the property is
	 * absent.
	 */
	public static String getConnURL(Map<String, Object> properties) {
		Object value = properties.get(Constant.CONNECTION_URL);
		if (value == null) {
			return null;
		}
		String url = value.toString().trim();
		// The check ignores case, and the URL keeps its own case, e.g. "Oracle:thin:@h:1521:x"
		// becomes "jdbc:Oracle:thin:@h:1521:x".
		if (url.regionMatches(true, 0, "jdbc:", 0, 5)) {
			return url;
		}
		for (String dbType : SUPPORTED_DBS.keySet()) {
			if (url.regionMatches(true, 0, dbType + ":", 0, dbType.length() + 1)) {
				return "jdbc:" + url;
			}
		}
		return url;
	}

	/**
	 * The database type of a JDBC URL: its sub-protocol, e.g. "oracle" for
	 * "jdbc:oracle:thin:@host:1521:orcl". jTDS and older Microsoft URLs give "sqlserver", MariaDB
	 * URLs "mysql".
	 */
	public static String getDBtype(String url) {
		if (url == null || !url.regionMatches(true, 0, "jdbc:", 0, 5)) {
			throw new UnsupportedOperationException("The connection URL is not a JDBC URL");
		}
		// "jdbc:" alone, or "jdbc::x", leaves an empty first part and falls through to the error
		// below.
		String[] protocols = url.substring(5).split(":");
		String dbType = protocols[0].toLowerCase();
		if ((dbType.equals("jtds") || dbType.equals("microsoft")) && protocols.length > 1) {
			dbType = protocols[1].toLowerCase();
		}
		if (dbType.equals("mariadb")) {
			dbType = "mysql";
		}
		if (dbType.isEmpty()) {
			throw new UnsupportedOperationException("The connection URL names no database type");
		}
		return dbType;
	}

	/**
	 * The source-to-target table mapping of a writer's Tables property ("SOURCE,TARGET" entries),
	 * each name in its database's stored form. An entry that does not name exactly one source and
	 * one target, or has a wildcard before its end, is not supported.
	 */
	public static HashMap<String, String> initializeSrcTarMap(Map<String, Object> targetProperties, String srcDBType,
			String tarDBType) {
		IdentifierMetadata srcMeta = MetadataBuilder.build(srcDBType);
		IdentifierMetadata tarMeta = MetadataBuilder.build(tarDBType);
		// A LinkedHashMap keeps the written order. A repeated source name takes the later target
		// but keeps its first position.
		HashMap<String, String> srcTarMap = new LinkedHashMap<>();
		for (String entry : new Property(targetProperties).parseTableProperty().keySet()) {
			// The split goes through StringParser rather than String.split, so each name is read
			// by its parser.
			String[] names = StringParser.split(entry.trim(), ',');
			if (names.length != 2) {
				throw new UnsupportedOperationException("Table mapping '" + entry + "' does not name one source and one target table");
			}
			srcTarMap.put(normalize(names[0], srcMeta), normalize(names[1], tarMeta));
		}
		return srcTarMap;
	}

	/**
	 * The table names of an exclusion list, in the database's stored form.
	 */
	public static List<String> parseExcludedTables(String excludedTables, String dbType) {
		return parseTableList(excludedTables, dbType);
	}

	/**
	 * The table names of a reader's Tables property (entries separated by ';' or ',', options such
	 * as KeyColumns(...) dropped), in the database's stored form, without repeats.
	 */
	public static List<String> cleanseSrcTables(String srcTables, String dbType) {
		return parseTableList(srcTables, dbType);
	}

	private static List<String> parseTableList(String tables, String dbType) {
		IdentifierMetadata meta = MetadataBuilder.build(dbType);
		List<String> names = new ArrayList<>();
		if (tables == null) {
			return names;
		}
		Map<String, Object> asProperty = new HashMap<>();
		asProperty.put(Constant.TABLES_PROPETY, tables);
		// The text is wrapped as a Tables property so that the same parser strips options and
		// splits entries, as it does for a reader's own property.
		for (String entry : new Property(asProperty).parseTableProperty().keySet()) {
			for (String table : StringParser.split(entry, ',')) {
				// Skips the blanks that stray or trailing separators leave.
				if (table.trim().isEmpty()) {
					continue;
				}
				String name = normalize(table, meta);
				// Repeats are compared after normalizing, so two spellings of one stored name are
				// kept once.
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	private static String normalize(String tqlName, IdentifierMetadata meta) {
		String name = tqlName.trim();
		// Stops before the last character, so only a wildcard in the final position passes.
		for (int i = 0; i < name.length() - 1; i++) {
			if (StringParser.isWildcard(name, i)) {
				throw new UnsupportedOperationException("Wildcard only at the end of a table name is supported: " + name);
			}
		}
		return new NormalIdentifier(name, meta).getName();
	}
}
