package com.alrivo.runtime;

import com.alrivo.uuid.AuthToken;

public class Context {

	public enum Caller {
		TUNGSTEN, API, UI, SAASAPI
	}

	private final AuthToken authToken;
	private Caller caller = Caller.TUNGSTEN;

	public Context(AuthToken authToken) {
		this.authToken = authToken;
	}

	public static Context createContext(AuthToken authToken) {
		return new Context(authToken);
	}

	public AuthToken getAuthToken() {
		return authToken;
	}

	public Caller getCaller() {
		return caller;
	}

	public void setCaller(Caller caller) {
		this.caller = caller;
	}
}
