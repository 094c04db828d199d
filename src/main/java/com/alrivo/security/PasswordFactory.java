/*
 * Subclasses supply the concrete Password implementation that callers get.
 */
package com.alrivo.security;

public abstract class PasswordFactory {
	public abstract Password getPasswordObject();
}
