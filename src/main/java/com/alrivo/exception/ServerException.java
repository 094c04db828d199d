package com.alrivo.exception;

/**
 * A request that the server could not carry out, such as a cluster operation that found no server
 * able to run it.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 2861704983379260442L;

	public ServerException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is reported along with this
	 * one.
	 */
	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
