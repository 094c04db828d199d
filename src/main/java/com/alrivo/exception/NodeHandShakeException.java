/*
 * Subclass of Warning whose constructors each pass their arguments unchanged to the matching
 * parent constructor, adding no fields.
 */
package com.alrivo.exception;

public class NodeHandShakeException extends Warning {
	public NodeHandShakeException() {
		super();
	}

	public NodeHandShakeException(String message) {
		super(message);
	}

	public NodeHandShakeException(Throwable cause) {
		super(cause);
	}

	public NodeHandShakeException(String message, Throwable cause) {
		super(message, cause);
	}

	public NodeHandShakeException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
