package com.alrivo.appmanager;

/**
 * Thrown by a source that refuses to quiesce.
 */
public class DisapproveQuiesceException extends Exception {
	private static final long serialVersionUID = -3147708926251744402L;

	/**
	 * NodeManager answers this with NODE_APP_QUIESCE_DISAPPROVED carrying the message, not with
	 * NODE_ERROR.
	 */
	public DisapproveQuiesceException(String message) {
		super(message);
	}
}
