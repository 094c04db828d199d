/*
 * Checked exception whose constructors pass their arguments straight to Exception's matching
 * constructors, adding no state.
 */
package com.alrivo.exception;

public class TaldadexResourceLimitException extends Exception {
	/**
	 * A fixed serial version keeps serialized instances compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = -3846104744413605441L;

	public TaldadexResourceLimitException() {
		super();
	}

	public TaldadexResourceLimitException(String message) {
		super(message);
	}

	public TaldadexResourceLimitException(Throwable cause) {
		super(cause);
	}

	public TaldadexResourceLimitException(String message, Throwable cause) {
		super(message, cause);
	}

	public TaldadexResourceLimitException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
