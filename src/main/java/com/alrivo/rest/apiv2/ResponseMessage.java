/*
 * Holds one message text; message() sets it and returns this so that calls can chain.
 */
package com.alrivo.rest.apiv2;

public class ResponseMessage {

	private String message;

	public ResponseMessage message(String message) {
		this.message = message;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
