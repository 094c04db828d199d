package com.alrivo.utility;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CDC reader's parsed Tables property: each table name, as written, with its options (such as
 * KEYCOLUMNS, FETCHCOLS, REPLACEBADCOLUMNS) keyed by upper-cased option name, in the order written.
 */
public class CDCTablesProperty extends LinkedHashMap<String, Map<String, String[]>> implements Serializable {

	private static final long serialVersionUID = 2911520391418763265L;

	/**
	 * The copy keeps the iteration order of the given map, so pass an ordered map to keep the
	 * written order.
	 */
	CDCTablesProperty(Map<String, Map<String, String[]>> tables) {
		super(tables);
	}
}
