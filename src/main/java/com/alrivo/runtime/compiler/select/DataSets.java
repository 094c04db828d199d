package com.alrivo.runtime.compiler.select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alrivo.runtime.compiler.exprs.DataSetFieldRef;
import com.alrivo.runtime.compiler.exprs.FieldRef;
import com.alrivo.runtime.exceptions.AmbiguousFieldNameException;
import com.alrivo.runtime.utils.NamePolicy;

/**
 * The data sets of one component, in the order they were added, each under a distinct name.
 */
public class DataSets implements Iterable<DataSet> {

	/**
	 * Both collections hold the same data sets and add keeps them in step. The map compares names
	 * by NamePolicy's rules; the list keeps insertion order for iteration and field search.
	 */
	private final Map<String, DataSet> byName = NamePolicy.makeNameMap();
	private final List<DataSet> inOrder = new ArrayList<DataSet>();

	/** False when a data set of that name is already there. */
	public boolean add(DataSet ds) {
		if (byName.containsKey(ds.getName())) {
			return false;
		}
		byName.put(ds.getName(), ds);
		inOrder.add(ds);
		return true;
	}

	public DataSet get(String name) {
		return byName.get(name);
	}

	/**
	 * The field of that name among the data sets' event fields, or null when none has it.
	 */
	public FieldRef findField(String fieldName) throws AmbiguousFieldNameException {
		FieldRef found = null;
		for (DataSet ds : inOrder) {
			// A data set without a Java type has no fields to search.
			if (ds.getJavaType() == null) {
				continue;
			}
			try {
				Field f = NamePolicy.getField(ds.getJavaType(), fieldName);
				// A bare field name must belong to exactly one data set; this throws as soon as a
				// second data set with the field turns up.
				if (found != null) {
					throw new AmbiguousFieldNameException(fieldName);
				}
				found = new DataSetFieldRef(ds.getID(), f);
			} catch (NoSuchFieldException e) {
				// That data set lacks the field, so the search goes on with the next one.
				continue;
			}
		}
		return found;
	}

	@Override
	public Iterator<DataSet> iterator() {
		return inOrder.iterator();
	}
}
