/*
 * Abstract base that builds a row accessor string from a rows array name.
 */
package com.alrivo.runtime.compiler.select;

public abstract class RowAccessor {

	public abstract String genRowAccessor( String rowsArrayName );

	public abstract String toString();

}
