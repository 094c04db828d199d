/*
 * Records who logged in, when, from which client and with what session type. It tells whether a
 * session is past a timeout in seconds, read from a system property on each check. A missing,
 * blank, non-numeric, zero or negative timeout means sessions never expire.
 */
package com.alrivo.security;

import java.io.Serializable;

public class SessionInfo implements Serializable {
	private static final long serialVersionUID = -1825063416893402711L;
	private static final String TIMEOUT_PROPERTY = "taldadex.cluster.rest.tokenTimeoutSecs";

	public String userId;
	public long loginTime;
	public String type;
	public String clientId;

	public SessionInfo(String userId, long loginTime) {
		this(userId, loginTime, null, "");
	}

	public SessionInfo(String userId, long loginTime, String clientId, String type) {
		this.userId = userId;
		this.loginTime = loginTime;
		this.clientId = clientId;
		// A null type is stored as an empty string, as the two-argument constructor also gives.
		this.type = type == null ? "" : type;
	}

	public boolean isExpired() {
		long timeoutSecs = getTimeoutSecs();
		if (timeoutSecs <= 0) {
			return false;
		}
		// A session expires only once strictly more than the timeout has passed: with 60 seconds,
		// a login 60000 ms ago is still valid.
		return System.currentTimeMillis() - loginTime > timeoutSecs * 1000L;
	}

	private static long getTimeoutSecs() {
		String value = System.getProperty(TIMEOUT_PROPERTY);
		if (value == null || value.trim().isEmpty()) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
