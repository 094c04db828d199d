/*
 * Offers static lookups of metadata objects for the UI, each passed to one MDLocalCache instance
 * fetched when the class loads. The caller's AuthToken goes along with every lookup, and
 * MetaDataRepositoryException from the cache is passed back to the caller.
 */
package com.alrivo.web.api;

import com.alrivo.metaRepository.MDLocalCache;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.Set;

public class MetadataFetcherForUI{
	
	private static MDLocalCache mdLocalCache = MDLocalCache.getInstance();
	
	public static MetaInfo.MetaObject getMetaObjectByUUID(UUID uuid, AuthToken token) throws MetaDataRepositoryException {
		return mdLocalCache.getMetaObjectByUUID(uuid, token);
	}
	
	public static Set<?> getByEntityType(EntityType eType, AuthToken token) throws MetaDataRepositoryException {
		return mdLocalCache.getByEntityType(eType, token);
	}
	
	/**
	 * Passes a nullable Integer version through to the cache.
	 */
	public static MetaInfo.MetaObject getMetaObjectByName(EntityType eType, String namespace, String name, Integer version, AuthToken token) throws MetaDataRepositoryException {
		return mdLocalCache.getMetaObjectByName(eType, namespace, name, version, token);
	}
	
	public static MetaInfo.MetaObject getServerByName(String name, AuthToken token) throws MetaDataRepositoryException {
		return mdLocalCache.getServerByName(name, token);
	}
}
