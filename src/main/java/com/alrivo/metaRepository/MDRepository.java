/*
 * Common contract for metadata lookups by name, UUID or entity type and for storing a meta object.
 * MDClientOps implements it by passing each call on to MetadataRepository.
 */
package com.alrivo.metaRepository;

import java.util.Set;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

public interface MDRepository {

	MetaInfo.MetaObject getMetaObjectByName(EntityType type, String namespace, String name, Integer version,
			AuthToken token) throws MetaDataRepositoryException;

	MetaInfo.MetaObject getMetaObjectByUUID(UUID uuid, AuthToken token) throws MetaDataRepositoryException;

	Set<?> getByEntityType(EntityType type, AuthToken token) throws MetaDataRepositoryException;

	void putMetaObject(MetaInfo.MetaObject metaObject, AuthToken token) throws MetaDataRepositoryException;
}
