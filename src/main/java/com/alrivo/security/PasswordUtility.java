/*
 * Encrypts and decrypts with PBEWithMD5AndDES, using a fixed passphrase, the caller's salt fitted
 * to 8 bytes and 20 iterations. PasswordHelper hands over values of this kind. The string forms
 * are Base64 over UTF-8 and return null for null input. A new key and cipher are built on every
 * call, so nothing is cached between calls.
 */
package com.alrivo.security;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class PasswordUtility {
	private static final String ALGORITHM = AlgorithmType.PBEWithMD5AndDES.name();
	private static final char[] PASSPHRASE = "taldadex.platform.old.key".toCharArray();
	private static final int ITERATIONS = 20;

	public static String oldEncrypt(String plainText, byte[] salt) throws UnsupportedEncodingException, GeneralSecurityException {
		if (plainText == null) {
			return null;
		}
		return Base64.encodeBase64String(oldencryptBytes(plainText.getBytes("UTF-8"), salt));
	}

	public static byte[] oldencryptBytes(byte[] plainText, byte[] salt) throws GeneralSecurityException, UnsupportedEncodingException {
		return getCipher(Cipher.ENCRYPT_MODE, salt).doFinal(plainText);
	}

	public static String oldDecrypt(String encrypted, byte[] salt) throws Exception {
		if (encrypted == null) {
			return null;
		}
		return new String(olddecryptBytes(Base64.decodeBase64(encrypted), salt), StandardCharsets.UTF_8);
	}

	public static byte[] olddecryptBytes(byte[] encrypted, byte[] salt) throws Exception {
		return getCipher(Cipher.DECRYPT_MODE, salt).doFinal(encrypted);
	}

	private static Cipher getCipher(int mode, byte[] salt) throws GeneralSecurityException {
		// PBE parameters take exactly 8 salt bytes: a longer salt is cut to its first 8, a shorter
		// one is padded with zeros, and null becomes 8 zero bytes.
		byte[] eightByteSalt = salt == null ? new byte[8] : Arrays.copyOf(salt, 8);
		// The key spec carries only the passphrase; the salt and iteration count enter through
		// PBEParameterSpec when the cipher is initialised.
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(PASSPHRASE));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, key, new PBEParameterSpec(eightByteSalt, ITERATIONS));
		return cipher;
	}
}
