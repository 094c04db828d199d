package com.alrivo.runtime;

import java.util.Set;
import java.util.TreeSet;

import com.alrivo.metaRepository.HazelcastSingleton;

/**
 * The partitioned caches of the cluster, named in the cluster-wide set that the cache runtime
 * keeps.
 */
public class PartitionManager {

	private static final String PARTITIONED_CACHES = "#partitionedCaches";

	public static Set<String> getAllCacheNames() {
		// A sorted local copy: names come back in order, and changing the result leaves the
		// cluster-wide set as it is.
		Set<String> names = new TreeSet<String>();
		for (Object name : HazelcastSingleton.get().getSet(PARTITIONED_CACHES)) {
			names.add(String.valueOf(name));
		}
		return names;
	}
}
