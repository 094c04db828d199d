package com.alrivo.exception;

/**
 * A failure of a cache: a lookup or load that could not be done.
 */
public class CacheException extends Exception {

	private static final long serialVersionUID = 6642514407235786221L;

	/**
	 * Used when there is only a message and no underlying exception to carry.
	 */
	public CacheException(String message) {
		super(message);
	}

	public CacheException(Throwable cause) {
		super(cause);
	}
}
