/*
 * Interface exposing a parent data set and the field it iterates over.
 */
package com.alrivo.runtime.compiler.select;

import com.alrivo.runtime.compiler.exprs.FieldRef;

public interface IteratorInfo {

	DataSet getParent();

	FieldRef getIterableField();

}
