/*
 * Static helpers for bcrypt password hashing, random passwords and salts, and AES/CBC encryption
 * whose key is derived with PBKDF2 from a fixed passphrase and the caller's salt. encryptBytes
 * puts a fresh random IV in front of the ciphertext and decryptBytes splits it off again, so both
 * sides need the same salt and key length. Derived keys are cached per key length and salt, and
 * the key length comes from a system property read on each call. The Base64 string methods wrap
 * the byte methods, and the three-argument getDecrypted sends PBEWithMD5AndDES values to
 * PasswordUtility.
 */
package com.alrivo.security;

import com.alrivo.security.JBcrypt.UpdatableBCrypt;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class PasswordHelper {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
	private static final char[] KEY_PASSPHRASE = "taldadex.platform.data.key".toCharArray();
	private static final int KEY_ITERATIONS = 10000;
	private static final int IV_LENGTH = 16;
	private static final int SALT_LENGTH = 8;
	private static final String KEY_LENGTH_PROPERTY = "taldadex.cluster.encryption.keylength";
	private static final String RANDOM_PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();
	/**
	 * A log-rounds value of 13 means 2^13 bcrypt rounds for each hash.
	 */
	private static final UpdatableBCrypt bcrypt = new UpdatableBCrypt(13);
	/**
	 * Keys are cached because each PBKDF2 derivation runs 10000 iterations; the map is concurrent
	 * because all callers share it without locks.
	 */
	private static final Map<String, SecretKey> keys = new ConcurrentHashMap<String, SecretKey>();

	public static String hash(String password) {
		return bcrypt.hash(password);
	}

	public static boolean verifyHash(String password, String hash) {
		return bcrypt.verifyHash(password, hash);
	}

	public static String generateRandomPassword(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the 62 letters and digits.
			sb.append(RANDOM_PASSWORD_CHARS.charAt(random.nextInt(RANDOM_PASSWORD_CHARS.length())));
		}
		return sb.toString();
	}

	public static byte[] getRandomSalt() {
		byte[] salt = new byte[SALT_LENGTH];
		random.nextBytes(salt);
		return salt;
	}

	public static String getEncrypted(String plainText, byte[] salt) throws GeneralSecurityException, UnsupportedEncodingException {
		if (plainText == null) {
			return null;
		}
		// A null plain text gives null rather than an exception, and the text is encoded as UTF-8
		// before encryption.
		return Base64.encodeBase64String(encryptBytes(plainText.getBytes("UTF-8"), salt));
	}

	public static String getDecrypted(String encrypted, byte[] salt) throws Exception {
		if (encrypted == null) {
			return null;
		}
		return new String(decryptBytes(Base64.decodeBase64(encrypted), salt), StandardCharsets.UTF_8);
	}

	public static String getDecrypted(String encrypted, byte[] salt, AlgorithmType algorithmType) throws Exception {
		// Only PBEWithMD5AndDES takes the other path; AES or a null type decrypts with the current
		// scheme.
		if (algorithmType == AlgorithmType.PBEWithMD5AndDES) {
			return PasswordUtility.oldDecrypt(encrypted, salt);
		}
		return getDecrypted(encrypted, salt);
	}

	static byte[] encryptBytes(byte[] plainText, byte[] salt) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(salt), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plainText);
		// The layout is the IV followed by the ciphertext: for 5 plain bytes, padding gives one
		// 16-byte block, so the result is 32 bytes.
		byte[] result = new byte[IV_LENGTH + body.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(body, 0, result, IV_LENGTH, body.length);
		return result;
	}

	static byte[] decryptBytes(byte[] encrypted, byte[] salt) throws GeneralSecurityException {
		// A valid value holds the 16-byte IV and at least one 16-byte block, so 16 bytes or fewer
		// cannot decrypt.
		if (encrypted == null || encrypted.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted value is too short");
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, getKey(salt), new IvParameterSpec(Arrays.copyOf(encrypted, IV_LENGTH)));
		return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
	}

	private static SecretKey getKey(byte[] salt) throws GeneralSecurityException {
		if (salt == null || salt.length == 0) {
			throw new GeneralSecurityException("No salt given for the encryption key");
		}
		int keyLength = getKeyLength();
		// The key length is part of the cache key, so changing the property between calls derives
		// a new key instead of reusing one of another size.
		String cacheKey = keyLength + ":" + Base64.encodeBase64String(salt);
		SecretKey key = keys.get(cacheKey);
		if (key == null) {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION);
			byte[] encoded = factory.generateSecret(new PBEKeySpec(KEY_PASSPHRASE, salt, KEY_ITERATIONS, keyLength)).getEncoded();
			key = new SecretKeySpec(encoded, "AES");
			keys.put(cacheKey, key);
		}
		return key;
	}

	private static int getKeyLength() {
		String value = System.getProperty(KEY_LENGTH_PROPERTY);
		if (value != null) {
			try {
				int length = Integer.parseInt(value.trim());
				// Only the AES key sizes are accepted; any other number, or a value that does not
				// parse, falls back to 256.
				if (length == 128 || length == 192 || length == 256) {
					return length;
				}
			} catch (NumberFormatException e) {
				// falls back to the default length
			}
		}
		return 256;
	}
}
