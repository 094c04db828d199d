package com.alrivo.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.cache.configuration.MutableConfiguration;

/**
 * The configuration of a cache of the platform's provider: how many copies of each record the
 * cluster keeps, the cache's own properties and how its records are split into partitions.
 */
public class CacheConfiguration<K, V> extends MutableConfiguration<K, V> {

	private static final long serialVersionUID = 3209412587331574903L;

	/**
	 * How records are placed in partitions: SIMPLE keeps them all in one partition of this node.
	 */
	public enum PartitionManagerType {
		SIMPLE
	}

	private final int numReplicas;
	private final Map<String, Object> properties;
	private final PartitionManagerType partitionManagerType;

	/**
	 * numReplicas is kept as given, with no range check.
	 */
	public CacheConfiguration(int numReplicas, Map<String, Object> properties,
			PartitionManagerType partitionManagerType) {
		this.numReplicas = numReplicas;
		// Copied in insertion order and made read-only, so later changes to the caller's map do
		// not reach it. Null becomes an empty map.
		this.properties = properties == null ? Collections.<String, Object>emptyMap()
				: Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
		this.partitionManagerType = partitionManagerType;
	}

	@Override
	public String toString() {
		// Only the property names are printed, not their values.
		return "replicas=" + numReplicas + " partitioning=" + partitionManagerType + " properties=" + properties.keySet();
	}
}
