package com.alrivo.runtime.exceptions;

/**
 * A field name that more than one data set of a component has.
 */
public class AmbiguousFieldNameException extends Exception {

	private static final long serialVersionUID = 8237115620943720183L;

	/**
	 * The message carries only the field name, not the data sets that share it.
	 */
	public AmbiguousFieldNameException(String fieldName) {
		super("Ambiguous field name: " + fieldName);
	}
}
