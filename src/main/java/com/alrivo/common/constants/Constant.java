package com.alrivo.common.constants;

/**
 * Adapter property names and platform facts shared by readers, writers and the server.
 */
public class Constant {

	public static final String CONNECTION_URL = "ConnectionURL";

	public static final String TABLES_PROPETY = "Tables";

	public static final String EXCLUDE_TABLES = "ExcludedTables";

	public static final boolean JRE_IS_64BIT = is64Bit();

	private static boolean is64Bit() {
		// HotSpot sets this property. Where it is missing, os.arch is used instead, e.g. "amd64"
		// or "aarch64" both contain "64".
		String dataModel = System.getProperty("sun.arch.data.model");
		if (dataModel != null) {
			return dataModel.contains("64");
		}
		String arch = System.getProperty("os.arch");
		return arch != null && arch.contains("64");
	}
}
