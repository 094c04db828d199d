package com.alrivo.appmanager;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.IMap;

/**
 * The status an application returns to once a load-balance move ends, kept cluster-wide.
 */
public class DesiredStateManager {

	private static final String LOAD_BALANCE_DESIRED_STATUS = "#AppManagerLoadBalanceDesiredStatus";

	private DesiredStateManager() {
	}

	private static IMap<UUID, MetaInfo.StatusInfo.Status> map() {
		return HazelcastSingleton.get().getMap(LOAD_BALANCE_DESIRED_STATUS);
	}

	/**
	 * Records the status, or forgets it when the status is null.
	 */
	public static void updateLoadBalanceDesiredStatus(MetaInfo.StatusInfo.Status status, UUID appId)
			throws MetaDataRepositoryException {
		if (appId == null) {
			throw new MetaDataRepositoryException("No application given for the desired status " + status);
		}
		// A null status clears the entry, so readers then get null, the same as for an application
		// never recorded.
		if (status == null) {
			map().remove(appId);
		} else {
			map().put(appId, status);
		}
	}

	public static MetaInfo.StatusInfo.Status getLoadBalanceDesiredStatus(UUID appId) {
		// A null appId reads as "no desired status" and never reaches the map.
		return appId == null ? null : map().get(appId);
	}
}
