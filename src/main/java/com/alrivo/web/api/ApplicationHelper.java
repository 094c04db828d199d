package com.alrivo.web.api;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;

/**
 * Looks up the applications and their objects that the web API names by identity.
 */
public class ApplicationHelper {

	/**
	 * The object of that namespace, type and name, or null when there is none.
	 */
	public MetaInfo.MetaObject findByMetaObjectIdentity(AuthToken token, MetaObjectIdentity identity)
			throws MetaDataRepositoryException {
		// Only the type, namespace and name of the identity are used for the lookup.
		return MetadataFetcherForUI.getMetaObjectByName(identity.getType(), identity.getNamespace(), identity.getName(),
				null, token);
	}
}
