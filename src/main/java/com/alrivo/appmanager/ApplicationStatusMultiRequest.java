/*
 * Runs on a cluster member to start a status request for each application in a batch. Each request
 * ID, paired with its application ID, is handed to the local server's application manager. Client
 * members do nothing, and a member with no running server fails.
 */
package com.alrivo.appmanager;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.Server;
import com.alrivo.uuid.UUID;

import java.util.Map;

public class ApplicationStatusMultiRequest implements RemoteCall<Void>{
	private static final long serialVersionUID = -2964861984743577818L;
	
	private final UUID appManagerId;
	private final Map<UUID,UUID> requests; // key -> REQUEST_ID, value -> APP_ID
	
	public ApplicationStatusMultiRequest(final UUID appManagerId, final Map<UUID,UUID> requests){
		this.appManagerId = appManagerId;
		this.requests = requests;
	}
	
	public UUID getAppManagerId(){
		return appManagerId;
	}

	@Override
	public Void call() throws Exception {
		final HazelcastInstance hz = HazelcastSingleton.get();
		final Member m = hz.getCluster().getLocalMember();
		// Client members host no server, so they return without handling any of the requests.
		if(HazelcastSingleton.isClientMember())
			return null;
		
		final Server srv = Server.server;
		if(srv!=null){
			for(Map.Entry<UUID,UUID> entry : requests.entrySet())
				srv.getAppManager().changeApplicationState(ActionType.STATUS, entry.getValue(), null, entry.getKey());
		}else{
			throw new RuntimeException("non-lite member "+m+" has no running server");
		}
		return null;
	}
}
