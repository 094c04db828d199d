/*
 * Lazily creates and caches one shared PasswordFactory, a PlatformPasswordFactory, on first
 * request.
 */
package com.alrivo.security;

public class PasswordFactoryGetter {
	private static PasswordFactory passwordFactory;

	public static PasswordFactory getPasswordFactory()
	{
		if (passwordFactory==null)
			passwordFactory = new PlatformPasswordFactory();
		return passwordFactory;
	}
}
