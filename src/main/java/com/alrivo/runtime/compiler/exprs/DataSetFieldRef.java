package com.alrivo.runtime.compiler.exprs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A public field of the events of one data set of a component, read from that data set's current row.
 */
public class DataSetFieldRef extends FieldRef {

	private static final long serialVersionUID = -455870134813306011L;

	private final int dataSetID;
	/**
	 * Transient because java.lang.reflect.Field is not serializable; a deserialized copy has no
	 * field.
	 */
	private final transient Field field;

	public DataSetFieldRef(int dataSetID, Field field) {
		// No owner expression; the data set is identified by dataSetID instead.
		super(null, field.getName());
		this.dataSetID = dataSetID;
		this.field = field;
	}

	public int getDataSetID() {
		return dataSetID;
	}

	/** The class of the data set's events. */
	public Class<?> getRowType() {
		// This is the declaring class, so an inherited field reports its superclass.
		return field.getDeclaringClass();
	}

	@Override
	public Class<?> getType() {
		return field.getType();
	}

	@Override
	public boolean isStatic() {
		return Modifier.isStatic(field.getModifiers());
	}

	@Override
	public String genFieldAccess(String obj) {
		// Java source text, e.g. obj "row" and field price give "row.price".
		return obj + "." + field.getName();
	}

	@Override
	public boolean equals(Object other) {
		// The same field in two data sets gives two different references.
		return super.equals(other) && dataSetID == ((DataSetFieldRef) other).dataSetID;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + dataSetID;
	}
}
