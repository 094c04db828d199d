package com.alrivo.runtime.monitor;

import java.util.HashMap;
import java.util.Map;

import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.waction.WactionKey;

/**
 * Reads summaries out of the monitoring store on the server it runs on. The key names the entity
 * and, optionally, the server; perServer asks for one summary per reporting server.
 */
public class MonitoringApiQueryHandler implements RemoteCall<Map<WactionKey, Map<String, Object>>> {

	private static final long serialVersionUID = -4263118870935172740L;

	private final String storeName;
	private final WactionKey key;
	private final String[] fields;
	private final HashMap<String, Object> filter;
	private final AuthToken token;
	private final boolean perServer;

	public MonitoringApiQueryHandler(String storeName, WactionKey key, String[] fields, Map<String, Object> filter,
			AuthToken token, boolean perServer) {
		this.storeName = storeName;
		this.key = key;
		this.fields = fields;
		// The filter is copied into a HashMap owned by this call, so later changes to the caller's
		// map do not reach it; a null filter becomes an empty map.
		this.filter = filter == null ? new HashMap<>() : new HashMap<>(filter);
		this.token = token;
		this.perServer = perServer;
	}

	@Override
	public Map<WactionKey, Map<String, Object>> call() throws Exception {
		// Only the monitoring store can be queried. Any other name fails before the session is
		// looked at.
		if (!MonitorModel.STORE_NAME.equals(storeName)) {
			throw new IllegalArgumentException("No monitoring store " + storeName);
		}
		// A null token skips the session check. A token that maps to no authenticated user is
		// refused.
		if (token != null && WASecurityManager.get().getAuthenticatedUser(token) == null) {
			throw new SecurityException("Not a valid session: " + token);
		}
		return MonitorModel.query(key, fields, filter, perServer);
	}
}
