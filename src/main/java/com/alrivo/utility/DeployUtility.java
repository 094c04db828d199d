package com.alrivo.utility;

import com.alrivo.runtime.meta.MetaInfo;

/**
 * Tells the platform's own applications and namespaces from the users'.
 */
public class DeployUtility {

	private static final String SYSTEM_NAMESPACE_PREFIX = "System$";

	/**
	 * The Global namespace and the "System$..." namespaces hold the platform's own objects.
	 */
	public static boolean isSystemNamespace(String namespace) {
		return namespace != null && (namespace.equalsIgnoreCase(MetaInfo.GLOBAL_NAMESPACE_NAME)
				|| namespace.startsWith(SYSTEM_NAMESPACE_PREFIX));
	}

	/**
	 * True for an application, given as "namespace.name", that lives in a system namespace.
	 */
	public static boolean isSystemApp(String fullName) {
		return fullName != null && isSystemNamespace(Utility.splitDomain(fullName));
	}
}
