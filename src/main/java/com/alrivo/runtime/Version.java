package com.alrivo.runtime;

/**
 * The release of this server.
 */
public class Version {

	private static final String VERSION = "4.2.0";

	public static String getVersionString() {
		// Gives "Version 4.2.0".
		return "Version " + VERSION;
	}
}
