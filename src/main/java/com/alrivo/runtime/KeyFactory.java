/*
 * Serializable base whose subclasses turn a row into a RecordKey; it also holds one row for
 * getRowData.
 */
package com.alrivo.runtime;

import java.io.Serializable;

public abstract class KeyFactory implements Serializable {
	private Object row;

	public abstract RecordKey makeKey(Object row);

	public void setRow(Object row) {
		this.row = row;
	}

	/**
	 * Only dataset 0 is supported, checked just when assertions are enabled; an unset row throws.
	 */
	public Object getRowData(int ds) {
		assert ( ds == 0 );
		if ( null == row ) {
			throw new RuntimeException("KeyFactory: null data in dataset <"
					+ ds + ">");
		}
		return row;
	}
}
