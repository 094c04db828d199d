package com.alrivo.waction;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.monitor.MonitoringApiQueryHandler;
import com.alrivo.uuid.AuthToken;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

/**
 * Reads entries of a waction store through a server of the cluster.
 */
public class WactionApi {

	private static final WactionApi INSTANCE = new WactionApi();

	private WactionApi() {
	}

	public static WactionApi get() {
		return INSTANCE;
	}

	/**
	 * The store's entries for the key, each with the requested fields, as entry key to fields.
	 */
	public Object getWaction(String storeName, WactionKey key, String[] fields, Map<String, Object> filter, AuthToken token)
			throws Exception {
		HazelcastInstance hz = HazelcastSingleton.get();
		// Every member in the returned set receives the query. An empty set means there is no one
		// to ask, and that is refused here instead of returning null.
		Set<Member> servers = DistributedExecutionManager.getFirstServer(hz);
		if (servers.isEmpty()) {
			throw new IllegalStateException("No server to read " + storeName + " from");
		}
		Collection<Map<WactionKey, Map<String, Object>>> results = DistributedExecutionManager.exec(hz,
				new MonitoringApiQueryHandler(storeName, key, fields, filter, token, false), servers);
		// Only the first map that comes back is returned. The result is null when no member
		// answered.
		return results.isEmpty() ? null : results.iterator().next();
	}
}
