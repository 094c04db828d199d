/*
 * An unchecked exception distinct from java.lang.SecurityException; in this package its simple
 * name means this class.
 */
package com.alrivo.exception;

public class SecurityException extends RuntimeException {
	private static final long serialVersionUID = 2619530483719462541L;

	public SecurityException(String message) {
		super(message);
	}

	public SecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
