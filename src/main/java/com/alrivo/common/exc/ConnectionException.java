package com.alrivo.common.exc;

/**
 * Thrown by a source adapter when it loses its connection; a reconnectable source is restarted
 * on it instead of failing.
 */
public class ConnectionException extends Exception {
	/**
	 * A fixed serialVersionUID keeps the serialized form stable when the class is recompiled.
	 */
	private static final long serialVersionUID = 6921833406128873553L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
