package com.alrivo.runtime.compiler.stmts;

import java.io.Serializable;

import com.alrivo.runtime.Interval;

/**
 * GRACE PERIOD clause of a stream: how long events may arrive late, ordered by a field.
 */
public class GracePeriod implements Serializable {
	/**
	 * Fixed so that serialized clauses stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = -2137708340582932510L;

	public final Interval sortTimeInterval;
	public final String fieldname;

	public GracePeriod(Interval sortTimeInterval, String fieldname) {
		this.sortTimeInterval = sortTimeInterval;
		this.fieldname = fieldname;
	}

	@Override
	public String toString() {
		// A null sortTimeInterval throws NullPointerException here instead of printing.
		return "GRACE PERIOD " + sortTimeInterval.toHumanReadable() + " ON " + fieldname;
	}
}
