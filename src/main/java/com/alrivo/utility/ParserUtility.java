package com.alrivo.utility;

import com.alrivo.source.lib.prop.Property;

import java.util.Map;

/**
 * Parsing of adapter property values.
 */
public class ParserUtility {

	/**
	 * The Tables property of a CDC reader, e.g. "HR.EMP KeyColumns(ID,NAME) FetchCols(ID);HR.DEPT",
	 * parsed into tables and their options.
	 */
	public static CDCTablesProperty parseCDCTablesProperty(Map<String, Object> adapterProperties) {
		// Parsing is left to Property; this only wraps the parsed tables in CDCTablesProperty.
		return new CDCTablesProperty(new Property(adapterProperties).parseTableProperty());
	}
}
