package com.alrivo.appmanager;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

/**
 * Where the app manager runs: on the oldest server member of the cluster. Each server member
 * carries its server id as the member attribute {@link #SERVER_ID_ATTRIBUTE}.
 */
public class AppManagerServerLocation {

	public static final String SERVER_ID_ATTRIBUTE = "serverId";

	private AppManagerServerLocation() {
	}

	/**
	 * The member that runs the app manager, or null when the cluster has no server member.
	 */
	public static Member getAppManagerMember() {
		HazelcastInstance hz = HazelcastSingleton.get();
		// Only the first server that getAllServers returns counts, so which member runs the app
		// manager depends entirely on that order.
		for (Member member : DistributedExecutionManager.getAllServers(hz)) {
			return member;
		}
		return null;
	}

	/**
	 * The server id of the member that runs the app manager, or null when unknown.
	 */
	public static UUID getAppManagerServerId() {
		Member member = getAppManagerMember();
		return member == null ? null : getServerId(member);
	}

	public static UUID getServerId(Member member) {
		String id = member.getStringAttribute(SERVER_ID_ATTRIBUTE);
		// A member that never registered as a node carries no server id attribute, so it gives
		// null rather than a UUID.
		return id == null ? null : new UUID(id);
	}

	/**
	 * The server member with the given server id, or null when it is not in the cluster.
	 */
	public static Member getMember(UUID serverId) {
		for (Member member : DistributedExecutionManager.getAllServers(HazelcastSingleton.get())) {
			// serverId must not be null. Members without the attribute give null and never match.
			if (serverId.equals(getServerId(member))) {
				return member;
			}
		}
		return null;
	}
}
