/*
 * Unchecked exception; both alert facades wrap every caught exception in it as the cause.
 */
package com.alrivo.runtime.alert.api;

public class SystemAlertsException extends RuntimeException {
	public SystemAlertsException(final String reason) { super (reason); }
	public SystemAlertsException(final Throwable cause) { super (cause); }
	public SystemAlertsException(final String reason, final Throwable cause) { super(reason, cause); }
}
