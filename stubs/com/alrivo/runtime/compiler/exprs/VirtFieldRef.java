package com.alrivo.runtime.compiler.exprs;

/**
 * Stands in for the query engine's reference to a virtual field of a row, which this build does
 * not hold: the type that the select compiler's field accessors name.
 */
public abstract class VirtFieldRef extends FieldRef {

	private static final long serialVersionUID = 2265781563702287374L;

	protected VirtFieldRef(ValueExpr obj, String name) {
		super(obj, name);
	}
}
