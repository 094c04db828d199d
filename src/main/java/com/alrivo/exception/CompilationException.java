/*
 * An unchecked exception that carries only a message, with no cause.
 */
package com.alrivo.exception;

public class CompilationException extends RuntimeException {

	private static final long serialVersionUID = -6268931208935232741L;

	public CompilationException(String message) {
		super(message);
	}
}
