/*
 * Tracks which version numbers exist for each meta object, keyed by namespace:type:name in a
 * cluster-wide Hazelcast map that holds a sorted set per key. Writers lock the key, read the set,
 * change it and put it back, because a set changed after get is not stored until put.
 * getNextVersion is one past the highest stored number. Every access goes through getMap, which
 * binds the map again when the Hazelcast singleton has changed.
 */
package com.alrivo.metaRepository;

import java.util.Collections;
import java.util.TreeSet;

import com.alrivo.runtime.components.EntityType;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

/**
 * The versions stored of each meta object name (namespace:type:name), kept in a cluster map.
 */
public class VersionManager {

	private static final String VERSIONS = "#metaObjectVersions";

	private static final VersionManager INSTANCE = new VersionManager();

	/**
	 * Both fields are volatile so that getMap on any thread sees the map bound by initMaps.
	 */
	private volatile IMap<String, TreeSet<Integer>> versions;
	private volatile HazelcastInstance hzInstance;

	private VersionManager() {
	}

	public static VersionManager getInstance() {
		return INSTANCE;
	}

	public synchronized void initMaps() {
		HazelcastInstance hz = HazelcastSingleton.get();
		versions = hz.getMap(VERSIONS);
		hzInstance = hz;
	}

	static String makeKey(EntityType type, String namespace, String name) {
		// For example, namespace "ns", a type printing as "TYPE" and name "n" give "ns:TYPE:n".
		return namespace + ":" + type + ":" + name;
	}

	public void removeVersion(EntityType type, String namespace, String name, int version) {
		String key = makeKey(type, namespace, name);
		IMap<String, TreeSet<Integer>> map = getMap();
		map.lock(key);
		try {
			TreeSet<Integer> set = map.get(key);
			// When the last version is removed, the key is deleted, so getNextVersion starts again
			// at 1. A version that is not stored leaves the map untouched.
			if (set != null && set.remove(version)) {
				if (set.isEmpty()) {
					map.remove(key);
				} else {
					map.put(key, set);
				}
			}
		} finally {
			map.unlock(key);
		}
	}

	void addVersion(EntityType type, String namespace, String name, int version) {
		String key = makeKey(type, namespace, name);
		IMap<String, TreeSet<Integer>> map = getMap();
		map.lock(key);
		try {
			TreeSet<Integer> set = map.get(key);
			if (set == null) {
				set = new TreeSet<Integer>();
			}
			// A duplicate version leaves the set unchanged, and nothing is written back.
			if (set.add(version)) {
				map.put(key, set);
			}
		} finally {
			map.unlock(key);
		}
	}

	/**
	 * The stored versions of the name, newest first; empty when there are none.
	 */
	TreeSet<Integer> getVersions(EntityType type, String namespace, String name) {
		TreeSet<Integer> result = new TreeSet<Integer>(Collections.reverseOrder());
		TreeSet<Integer> set = getMap().get(makeKey(type, namespace, name));
		if (set != null) {
			result.addAll(set);
		}
		return result;
	}

	/**
	 * One past the newest stored version of the name, or 1 when there is none.
	 */
	int getNextVersion(EntityType type, String namespace, String name) {
		TreeSet<Integer> set = getMap().get(makeKey(type, namespace, name));
		// For example, a stored set {1, 2, 5} gives 6, and gaps left by removals are not reused.
		return set == null || set.isEmpty() ? 1 : set.last() + 1;
	}

	/**
	 * This takes the same per-key map lock as addVersion and removeVersion. Hazelcast map locks
	 * are reentrant for the owning thread, so those methods can run while the caller holds it.
	 */
	void lock(EntityType type, String namespace, String name) {
		getMap().lock(makeKey(type, namespace, name));
	}

	void unlock(EntityType type, String namespace, String name) {
		getMap().unlock(makeKey(type, namespace, name));
	}

	void clear() {
		getMap().clear();
	}

	private IMap<String, TreeSet<Integer>> getMap() {
		// The map is bound again when no instance is bound yet or the singleton now returns a
		// different instance, so a map of an earlier instance is not used.
		if (hzInstance == null || hzInstance != HazelcastSingleton.get()) {
			initMaps();
		}
		return versions;
	}
}
