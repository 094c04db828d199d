/*
 * Keeps a per-JVM map of meta objects by UUID in front of MetadataRepository and invalidates it
 * from events on MDCache's cluster map of meta objects. Every lookup first calls listen, so the
 * listener is attached to the current cluster map before anything is cached. Reads that miss go to
 * the repository. A global invalidation counter lets a read drop its own result when an event
 * arrived while that read was in flight.
 */
package com.alrivo.metaRepository;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MapEvent;
import com.hazelcast.map.listener.EntryEvictedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.hazelcast.map.listener.MapClearedListener;

/**
 * Meta objects by UUID kept in this JVM, read from the metadata repository on first use and
 * dropped again when the cluster cache changes them.
 */
public class MDLocalCache {

	private static final MDLocalCache INSTANCE = new MDLocalCache();

	private final Map<UUID, MetaInfo.MetaObject> byUUID = new ConcurrentHashMap<UUID, MetaInfo.MetaObject>();
	/**
	 * Servers whose removal event arrived while they were cached here. Only entryRemoved adds to
	 * this map, and only for objects held in byUUID at that moment.
	 */
	private final Map<UUID, MetaInfo.MetaObject> deadServers = new ConcurrentHashMap<UUID, MetaInfo.MetaObject>();
	private volatile IMap<UUID, MetaInfo.MetaObject> listenedMap;
	/**
	 * Incremented by every event, whatever its key. A read compares the count before and after its
	 * repository call, so an event for any UUID during the call discards the entry just cached,
	 * but the fetched object is still returned.
	 */
	private final AtomicLong invalidations = new AtomicLong();

	private MDLocalCache() {
	}

	public static MDLocalCache getInstance() {
		return INSTANCE;
	}

	public MetaInfo.MetaObject getMetaObjectByUUID(UUID uuid) throws MetaDataRepositoryException {
		return getMetaObjectByUUID(uuid, null);
	}

	public MetaInfo.MetaObject getMetaObjectByUUID(UUID uuid, AuthToken token) throws MetaDataRepositoryException {
		if (uuid == null) {
			return null;
		}
		// Must come before the cache lookup: after a cluster map change, listen clears byUUID,
		// because the events of the new map were not seen before.
		listen();
		MetaInfo.MetaObject metaObject = byUUID.get(uuid);
		if (metaObject == null) {
			long seen = invalidations.get();
			metaObject = MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, token);
			if (metaObject != null) {
				byUUID.put(uuid, metaObject);
				// Two-argument remove takes the entry out only if it still holds this object, so a
				// newer entry put by another thread stays.
				if (invalidations.get() != seen) {
					byUUID.remove(uuid, metaObject);
				}
			}
		}
		return metaObject;
	}

	public MetaInfo.MetaObject getMetaObjectByName(EntityType type, String namespace, String name, Integer version,
			AuthToken token) throws MetaDataRepositoryException {
		// Lookup by name always asks the repository. The result is only cached by UUID for later
		// UUID lookups.
		listen();
		long seen = invalidations.get();
		MetaInfo.MetaObject metaObject = MetadataRepository.getINSTANCE().getMetaObjectByName(type, namespace, name,
				version, token);
		if (metaObject != null) {
			byUUID.put(metaObject.getUuid(), metaObject);
			if (invalidations.get() != seen) {
				byUUID.remove(metaObject.getUuid(), metaObject);
			}
		}
		return metaObject;
	}

	public MetaInfo.MetaObject getServerByName(String name, AuthToken token) throws MetaDataRepositoryException {
		// A null version asks for the server's latest version in the global namespace.
		return getMetaObjectByName(EntityType.SERVER, MetaInfo.GLOBAL_NAMESPACE_NAME, name, null, token);
	}

	/**
	 * A server read through this cache that has since left the metadata repository, or null.
	 */
	public MetaInfo.MetaObject getDeadServer(UUID uuid) {
		return uuid == null ? null : deadServers.get(uuid);
	}

	public Set<?> getByEntityType(EntityType type, AuthToken token) throws MetaDataRepositoryException {
		return MetadataRepository.getINSTANCE().getByEntityType(type, token);
	}

	private void listen() {
		IMap<UUID, MetaInfo.MetaObject> map = MDCache.getInstance().getUuidToMetaObject();
		if (listenedMap == map) {
			return;
		}
		synchronized (this) {
			// Double-checked under the lock, so each map instance gets one listener even when
			// several threads see the change at once.
			if (listenedMap != map) {
				byUUID.clear();
				// With includeValue false, events carry no object. This is why entryRemoved takes
				// the removed server from the local map.
				map.addEntryListener(new Invalidator(), false);
				listenedMap = map;
			}
		}
	}

	private class Invalidator implements EntryUpdatedListener<UUID, MetaInfo.MetaObject>,
			EntryRemovedListener<UUID, MetaInfo.MetaObject>, EntryEvictedListener<UUID, MetaInfo.MetaObject>,
			MapClearedListener {

		@Override
		public void entryUpdated(EntryEvent<UUID, MetaInfo.MetaObject> event) {
			invalidations.incrementAndGet();
			byUUID.remove(event.getKey());
		}

		@Override
		public void entryRemoved(EntryEvent<UUID, MetaInfo.MetaObject> event) {
			invalidations.incrementAndGet();
			MetaInfo.MetaObject removed = byUUID.remove(event.getKey());
			if (removed instanceof MetaInfo.Server) {
				deadServers.put(event.getKey(), removed);
			}
		}

		@Override
		public void entryEvicted(EntryEvent<UUID, MetaInfo.MetaObject> event) {
			invalidations.incrementAndGet();
			byUUID.remove(event.getKey());
		}

		@Override
		public void mapCleared(MapEvent event) {
			invalidations.incrementAndGet();
			byUUID.clear();
		}
	}
}
