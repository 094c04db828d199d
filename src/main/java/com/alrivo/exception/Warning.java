package com.alrivo.exception;

/**
 * A failure reported to the user as a warning: the request is refused with the message, and the
 * node carries on.
 */
public class Warning extends RuntimeException {
	private static final long serialVersionUID = -2203829157281395712L;

	public Warning() {
		super();
	}

	public Warning(String message) {
		super(message);
	}

	public Warning(Throwable cause) {
		super(cause);
	}

	public Warning(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passes the suppression and stack-trace choices on to RuntimeException. A false
	 * writableStackTrace skips filling in the trace.
	 */
	public Warning(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
