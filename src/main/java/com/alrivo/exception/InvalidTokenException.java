/*
 * Extends this package's own SecurityException, not java.lang's, and carries only a message.
 */
package com.alrivo.exception;

public class InvalidTokenException extends SecurityException {
	private static final long serialVersionUID = -3390627312853810264L;

	public InvalidTokenException(String message) {
		super(message);
	}
}
