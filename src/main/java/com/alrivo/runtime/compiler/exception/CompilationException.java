/*
 * An unchecked exception that carries only a message and no cause.
 */
package com.alrivo.runtime.compiler.exception;

public class CompilationException extends RuntimeException {

	private static final long serialVersionUID = 4412096135587202517L;

	public CompilationException(String message) {
		super(message);
	}
}
