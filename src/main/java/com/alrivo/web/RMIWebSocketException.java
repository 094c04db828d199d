/*
 * Failure of an RMI websocket call; error frames carry its message to the client.
 */
package com.alrivo.web;

public class RMIWebSocketException extends Exception {
	private static final long serialVersionUID = 4409563710913522391L;

	public RMIWebSocketException(String message) {
		super(message);
	}

	public RMIWebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
