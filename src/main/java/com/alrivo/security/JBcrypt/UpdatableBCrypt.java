/*
 * Wraps jBCrypt: hash makes a fresh salt at the given log rounds on each call, and verifyHash
 * returns false for null inputs or a malformed hash instead of throwing.
 */
package com.alrivo.security.JBcrypt;

import org.mindrot.jbcrypt.BCrypt;

public class UpdatableBCrypt {
	private final int logRounds;

	public UpdatableBCrypt(int logRounds) {
		this.logRounds = logRounds;
	}

	public String hash(String password) {
		return BCrypt.hashpw(password, BCrypt.gensalt(logRounds));
	}

	public boolean verifyHash(String password, String hash) {
		if (password == null || hash == null) {
			return false;
		}
		try {
			return BCrypt.checkpw(password, hash);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
