/*
 * Holds the enums that choose how MetaDataDBOps gets or removes objects, a null-parameter check,
 * and an object's versionless namespace:type:name key.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.meta.MetaInfo;

public class MDConstants {

	public enum typeOfGet {
		BY_NAME, BY_UUID, BY_ENTITY_TYPE
	}

	public enum typeOfRemove {
		BY_NAME, BY_UUID
	}

	/**
	 * Reports the first null, counting from 1: a null second of two arguments throws the message
	 * plus "(parameter 2 of 2 is null)".
	 */
	public static void checkNullParams(String message, Object... params) throws MetaDataRepositoryException {
		if (params == null) {
			throw new MetaDataRepositoryException(message);
		}
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				throw new MetaDataRepositoryException(message + "(parameter " + (i + 1) + " of " + params.length + " is null)");
			}
		}
	}

	public static String makeUriWithoutVersion(MetaInfo.MetaObject metaObject) {
		return metaObject.getNsName() + ":" + metaObject.getType() + ":" + metaObject.getName();
	}
}
