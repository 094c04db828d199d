package com.alrivo.metaRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

/**
 * Metadata reads for code that also runs on Hazelcast client members (console, agents). The
 * metadata repository answers them from its cluster cache on a server member and by a remote call
 * to a server member on a client.
 */
public class MDClientOps implements MDRepository {

	private static final MDClientOps INSTANCE = new MDClientOps();

	private MDClientOps() {
	}

	/**
	 * Reads through the metadata repository of the named Hazelcast instance's cluster, the one this
	 * member belongs to.
	 */
	public MDClientOps(String hazelcastInstanceName) {
	}

	public static MDClientOps getINSTANCE() {
		return INSTANCE;
	}

	/**
	 * The named object in the given version, or its latest version that is not dropped when the
	 * version is null.
	 */
	public MetaInfo.MetaObject getMetaObjectByName(EntityType type, String namespace, String name, Long version,
			AuthToken token) throws MetaDataRepositoryException {
		// The version must fit an int before intValue() narrows it; 4294967297 would otherwise
		// become 1 and fetch version 1.
		if (version != null && (version < 0 || version > Integer.MAX_VALUE)) {
			throw new MetaDataRepositoryException("Version " + version + " of " + namespace + "." + name + " is out of range");
		}
		// A null version stays null, asking for the latest version that is not dropped.
		return MetadataRepository.getINSTANCE().getMetaObjectByName(type, namespace, name,
				version == null ? null : Integer.valueOf(version.intValue()), token);
	}

	/**
	 * Both overloads read through the MetadataRepository singleton and pass the token on
	 * unchanged.
	 */
	@Override
	public MetaInfo.MetaObject getMetaObjectByName(EntityType type, String namespace, String name, Integer version,
			AuthToken token) throws MetaDataRepositoryException {
		return MetadataRepository.getINSTANCE().getMetaObjectByName(type, namespace, name, version, token);
	}

	@Override
	public MetaInfo.MetaObject getMetaObjectByUUID(UUID uuid, AuthToken token) throws MetaDataRepositoryException {
		return MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, token);
	}

	@Override
	public Set<?> getByEntityType(EntityType type, AuthToken token) throws MetaDataRepositoryException {
		return MetadataRepository.getINSTANCE().getByEntityType(type, token);
	}

	@Override
	public void putMetaObject(MetaInfo.MetaObject metaObject, AuthToken token) throws MetaDataRepositoryException {
		MetadataRepository.getINSTANCE().putMetaObject(metaObject, token);
	}

	/** Runs the call once, on one server member, and gives its result in a collection. */
	public Collection<Object> executeRemoteOperation(RemoteCall<?> action) {
		// Always exactly one element, the result of execOnAny, kept even when it is null.
		Collection<Object> results = new ArrayList<Object>();
		results.add(DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), action));
		return results;
	}
}
