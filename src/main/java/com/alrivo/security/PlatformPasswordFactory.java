/*
 * Factory that hands out a new PasswordPlatform on every getPasswordObject call.
 */
package com.alrivo.security;

public class PlatformPasswordFactory extends PasswordFactory {
	@Override
	public Password getPasswordObject() {
		return new PasswordPlatform();
	}
}
