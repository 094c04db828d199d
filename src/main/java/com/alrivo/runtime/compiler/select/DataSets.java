package com.alrivo.runtime.compiler.select;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alrivo.runtime.utils.NamePolicy;

/**
 * The data sets of one component, in the order they were added, each under a distinct name.
 */
public class DataSets implements Iterable<DataSet> {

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

	@Override
	public Iterator<DataSet> iterator() {
		return inOrder.iterator();
	}
}
