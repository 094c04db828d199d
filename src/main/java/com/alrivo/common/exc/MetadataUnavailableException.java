package com.alrivo.common.exc;

/**
 * The metadata an adapter or the server needs could not be obtained.
 */
public class MetadataUnavailableException extends Exception {

	/**
	 * No constructor takes a message or cause, so getMessage returns null.
	 */
	private static final long serialVersionUID = 4820457321185935702L;
}
