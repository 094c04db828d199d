/*
 * Abstract base whose subclasses build a string from a row accessor and a virtual field reference.
 */
package com.alrivo.runtime.compiler.select;

import com.alrivo.runtime.compiler.exprs.VirtFieldRef;

public abstract class FieldAccessor {

	public abstract String genFieldAccessor( String rowAccessor, VirtFieldRef vfr );

	public abstract String toString();
}
