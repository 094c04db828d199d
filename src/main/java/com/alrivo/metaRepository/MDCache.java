/*
 * Keeps three Hazelcast maps of the current cluster instance in step: meta objects by UUID, each
 * UUID's URL, and each URL's UUID. Every accessor first calls ensureMaps. put and remove change
 * the three maps one after another, not atomically, so a reader may see one map updated before the
 * others.
 */
package com.alrivo.metaRepository;

import java.util.Map;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

/**
 * The cluster-wide cache of meta objects: objects by UUID, and the URL (namespace:type:name:version)
 * of each UUID both ways.
 */
public class MDCache {

	private static final String UUID_TO_META_OBJECT = "#uuidToMetaObject";
	private static final String UUID_TO_URL = "#uuidToURL";
	private static final String URL_TO_UUID = "#urlToUUID";

	private static final MDCache INSTANCE = new MDCache();

	private volatile IMap<UUID, MetaInfo.MetaObject> uuidToMetaObject;
	private volatile IMap<UUID, String> uuidToURL;
	private volatile IMap<String, UUID> urlToUUID;
	private volatile HazelcastInstance hzInstance;

	private MDCache() {
	}

	public static MDCache getInstance() {
		return INSTANCE;
	}

	public synchronized void initMaps() {
		HazelcastInstance hz = HazelcastSingleton.get();
		uuidToMetaObject = hz.getMap(UUID_TO_META_OBJECT);
		uuidToURL = hz.getMap(UUID_TO_URL);
		urlToUUID = hz.getMap(URL_TO_UUID);
		hzInstance = hz;
	}

	public Map<UUID, String> getUuidToURL() {
		ensureMaps();
		return uuidToURL;
	}

	IMap<UUID, MetaInfo.MetaObject> getUuidToMetaObject() {
		ensureMaps();
		return uuidToMetaObject;
	}

	/**
	 * Appends the version to the key from VersionManager.makeKey, so version 4 gives that key
	 * followed by ":4".
	 */
	static String makeURL(EntityType type, String namespace, String name, int version) {
		return VersionManager.makeKey(type, namespace, name) + ":" + version;
	}

	static String makeURL(MetaInfo.MetaObject metaObject) {
		return makeURL(metaObject.getType(), metaObject.getNsName(), metaObject.getName(), metaObject.version);
	}

	MetaInfo.MetaObject get(UUID uuid) {
		ensureMaps();
		return uuidToMetaObject.get(uuid);
	}

	UUID getUUID(String url) {
		ensureMaps();
		return urlToUUID.get(url);
	}

	void put(MetaInfo.MetaObject metaObject) {
		ensureMaps();
		String url = makeURL(metaObject);
		// The URL is swapped first so that the previous one is known. If the object's URL changed,
		// the old reverse entry is removed only while it still names this UUID, which keeps a URL
		// another object now holds.
		String oldUrl = uuidToURL.put(metaObject.getUuid(), url);
		if (oldUrl != null && !oldUrl.equals(url)) {
			urlToUUID.remove(oldUrl, metaObject.getUuid());
		}
		urlToUUID.put(url, metaObject.getUuid());
		uuidToMetaObject.put(metaObject.getUuid(), metaObject);
	}

	void remove(MetaInfo.MetaObject metaObject) {
		ensureMaps();
		uuidToMetaObject.remove(metaObject.getUuid());
		String url = uuidToURL.remove(metaObject.getUuid());
		// Uses the URL recorded for the UUID, or one computed from the object when none was
		// recorded. The reverse entry is removed only if it still maps to this UUID.
		urlToUUID.remove(url != null ? url : makeURL(metaObject), metaObject.getUuid());
	}

	void clear() {
		ensureMaps();
		uuidToMetaObject.clear();
		uuidToURL.clear();
		urlToUUID.clear();
	}

	private void ensureMaps() {
		// Covers the first call, when no instance is held yet, and refetches all three maps
		// whenever HazelcastSingleton returns a different instance.
		if (hzInstance == null || hzInstance != HazelcastSingleton.get()) {
			initMaps();
		}
	}
}
