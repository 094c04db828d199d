package com.alrivo.runtime.compiler;

import java.util.ArrayList;
import java.util.List;

import com.alrivo.runtime.Interval;
import com.alrivo.runtime.compiler.select.DataSource;
import com.alrivo.runtime.compiler.select.DataSourceStream;

public class AST {

	public static <T> List<T> NewList(T first) {
		// The list is mutable so that the parser can append the items that follow.
		List<T> list = new ArrayList<>();
		list.add(first);
		return list;
	}

	/** A stream in a FROM clause under its alias (null for the stream's name); no window interval is taken. */
	public static DataSource SourceStream(String fullName, Interval interval, String alias) {
		// Stream sources take no window, so an interval here is an error rather than being
		// dropped.
		if (interval != null)
			throw new IllegalArgumentException("A stream source takes no interval: " + fullName);
		return new DataSourceStream(fullName, alias);
	}
}
