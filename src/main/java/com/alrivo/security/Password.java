/*
 * Base type for password holders that keep the plain text, its encrypted form and the salt. It
 * declares encryption, decryption, hashing and old-scheme conversions (the getOld methods), plus
 * static-style helpers and extraction from other objects, all for subclasses to provide. toString
 * shows only the encrypted value, as a small JSON object, so printing a Password never shows the
 * plain text or the salt.
 */
package com.alrivo.security;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public abstract class Password implements Serializable {
	private static final long serialVersionUID = 5167285340927113694L;

	public String plain;
	public String encrypted;
	public byte[] salt;

	public abstract String getEncrypted(String plainText, byte[] salt) throws UnsupportedEncodingException;

	public abstract byte[] getEncrypted(byte[] plainText, byte[] salt);

	public abstract String getDecrypted(String encrypted, byte[] salt) throws Exception;

	public abstract byte[] getDecrypted(byte[] encrypted, byte[] salt) throws Exception;

	public abstract String hash(String password);

	public abstract boolean verifyHash(String password, String hash);

	public abstract String getOldEncrypted(String plainText, byte[] salt) throws UnsupportedEncodingException, GeneralSecurityException;

	public abstract byte[] getOldEncrypted(byte[] plainText, byte[] salt) throws GeneralSecurityException, UnsupportedEncodingException;

	public abstract String getOldDecrypted(String encrypted, byte[] salt) throws Exception;

	public abstract byte[] getOldDecrypted(byte[] encrypted, byte[] salt) throws Exception;

	public abstract void setPlain(String plain);

	public abstract void setEncrypted(String encrypted);

	public abstract void setSalt(byte[] salt);

	public abstract String getPlain();

	public abstract String getEncrypted();

	public abstract byte[] getDefaultSalt();

	public abstract String getPlainStatic(String enc);

	public abstract String getEncryptedStatic(String plain);

	public abstract String extractPassword(Object obj) throws Exception;

	public abstract String extractPaswordforUpgrade(Object obj);

	@Override
	public String toString() {
		// A null encrypted value prints as a JSON null rather than as the quoted string "null".
		return encrypted == null ? "{\"encrypted\":null}" : "{\"encrypted\":\"" + encrypted + "\"}";
	}
}
