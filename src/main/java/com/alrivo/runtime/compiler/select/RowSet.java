/*
 * Source of rows of one Java class that builds field references for a row set reference; it prints
 * as that class's name.
 */
package com.alrivo.runtime.compiler.select;

import com.alrivo.runtime.compiler.exprs.FieldRef;
import com.alrivo.runtime.compiler.exprs.RowSetRef;

public abstract class RowSet {

	public abstract Class<?> getJavaType();

	public abstract FieldRef makeFieldRef(RowSetRef rowSetRef, String fieldName) throws NoSuchFieldException, SecurityException;

	@Override
	public String toString() {
		return getJavaType().getName();
	}
}
