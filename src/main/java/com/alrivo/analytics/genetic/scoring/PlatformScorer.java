package com.alrivo.analytics.genetic.scoring;

import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

/**
 * A Scorer to be used inside the WebAction platform. Provides access to WebAction authentication
 */
public abstract class PlatformScorer implements Scorer {

	public PlatformScorer(String user, String password, String namespace) throws Exception {
		this.namespace = namespace;
		// Authenticates once at construction; the token is reused for every score call.
		token = WASecurityManager.get().authenticate(user, password);
	}
	protected String namespace;
	protected AuthToken token;
}
