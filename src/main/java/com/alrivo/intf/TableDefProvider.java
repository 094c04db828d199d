package com.alrivo.intf;

import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.ColumnInfo;

import java.util.HashMap;
import java.util.List;

/**
 * An adapter (reader or writer) that can describe the tables its source or target is configured
 * for.
 */
public interface TableDefProvider {

	/**
	 * The columns of each configured table, keyed by the table's name in the form the database
	 * stores it (parts joined by '.'), in column order.
	 */
	HashMap<String, List<ColumnInfo>> getTableDefinitions(MetaInfo.MetaObject adapterObject) throws Exception;
}
