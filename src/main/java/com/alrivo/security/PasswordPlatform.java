/*
 * Holds a password as encrypted text, salt and a lazily decrypted plaintext. It delegates
 * reversible encryption to WASecurityManager, older routines to PasswordUtility, and one-way
 * hashing to a shared UpdatableBCrypt. Instances come from PlatformPasswordFactory through
 * PasswordFactoryGetter. The extraction helpers obtain fresh instances the same way to decrypt
 * ciphertext they pull out of other password objects or maps. The salt-less helpers use the salt
 * WASecurityManager reports, and getPlain and those helpers turn failures into null instead of
 * throwing.
 */
package com.alrivo.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.alrivo.security.JBcrypt.UpdatableBCrypt;

import flexjson.JSON;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Watch out for JSON mapper requirement of null constructor
public class PasswordPlatform extends Password implements Serializable {

	private static final Logger logger=LogManager.getLogger(PasswordPlatform.class);
	/**
	 * Shared by all instances, so hash and verifyHash always use the same BCrypt settings.
	 */
	private static final UpdatableBCrypt bcrypt = new UpdatableBCrypt(13);
	@JsonIgnore
	public byte[] DefaultSalt;

//one time
	public static class SaltClass {
		/**
		 * Filled once, when the single instance is built; it stays null if the security manager
		 * throws while supplying it, and that null is then returned for the life of the class.
		 */
		byte[] salt;
		static SaltClass instance;

		private SaltClass () {
			try {
				salt = WASecurityManager.get().getEncryptionSalt();
			} catch (Exception ex) {
				salt = null;
			}
		}
		
		@JsonIgnore
		public static synchronized byte[] getSalt(){
			// The synchronized check-then-create means concurrent first calls build only one
			// instance.
			if (instance==null)
				instance = new SaltClass();
			return instance.salt;
		}
	}

	public PasswordPlatform()
	{ }

	public String getEncrypted(String plainText, byte[] salt) throws UnsupportedEncodingException{
		return WASecurityManager.encrypt(plainText, salt);
	}
	
	public byte[] getEncrypted(byte[] plainText, byte[] salt) {
		return WASecurityManager.encryptBytes(plainText, salt);
	}

	public String getDecrypted(String encrypted, byte[] salt) throws Exception {
		return WASecurityManager.decrypt(encrypted, salt);
	}
	
	public byte[] getDecrypted(byte[] encrypted, byte[] salt)throws Exception{
		return WASecurityManager.decryptBytes(encrypted, salt);
	};	
		
	/**
	 * Hashing is one-way: verifyHash compares a candidate password against a stored hash instead
	 * of decrypting anything.
	 */
	public String hash(String password) { return bcrypt.hash(password); }
	public boolean verifyHash(String password, String hash) { return bcrypt.verifyHash(password, hash); }


	/**
	 * The getOld methods route through PasswordUtility's older routines instead of
	 * WASecurityManager.
	 */
	public String getOldEncrypted(String plainText, byte[] salt) throws UnsupportedEncodingException, GeneralSecurityException{
		return PasswordUtility.oldEncrypt(plainText, salt);
	}

	public byte[] getOldEncrypted(byte[] plainText, byte[] salt) throws GeneralSecurityException, UnsupportedEncodingException {
		return PasswordUtility.oldencryptBytes(plainText, salt);
	}

	public String getOldDecrypted(String encrypted, byte[] salt) throws Exception {
		return PasswordUtility.oldDecrypt(encrypted, salt);
	}

	public byte[] getOldDecrypted(byte[] encrypted, byte[] salt)throws Exception{
		return PasswordUtility.olddecryptBytes(encrypted, salt);
	}
	
	@JsonProperty
	public void setPlain(String plain){
		this.plain=plain;
	}

	public void setEncrypted(String encrypted){
		this.encrypted=encrypted;
	}

	public void setSalt(byte[] salt){
		this.salt=salt;
	}

	@JsonIgnore
	@JSON(include = false)
	public String getPlain() 
	{ 
		// Returns the cached plaintext when present; otherwise it decrypts encrypted with this
		// object's salt and caches the result. On failure nothing is cached and null is returned,
		// so a later call tries again.
		if (plain!=null) return plain;
		try {
			plain = WASecurityManager.decrypt(encrypted, salt); 
		} catch (Exception ex) {
			return null;
		}
		return plain; 
	}
	
	
	public  String getEncrypted(){
		return encrypted;
	}
	
	/**
	 * Reads the salt from WASecurityManager on every call; the DefaultSalt field is not consulted.
	 */
	@JsonIgnore
	public byte[] getDefaultSalt(){
		return WASecurityManager.get().getEncryptionSalt();
	}

	public String getPlainStatic(String enc) {
		// Null and empty input are returned unchanged, while a decryption error is logged and
		// yields null, so callers cannot tell a failure from a null input.
		if (enc == null || enc.isEmpty()) {
			return enc;
		}
		String pln = null;
		try {
			pln = WASecurityManager.decrypt(enc, WASecurityManager.get().getEncryptionSalt());
		} catch (Exception ex) {
			logger.error("exception decrypting ", ex);
		}
		return pln;
	}
	
	public String getEncryptedStatic(String plain) {
		// Mirrors getPlainStatic: null or empty input passes through, and an encryption error is
		// logged and turns into null.
		if (plain == null || plain.isEmpty()) {
			return plain;
		}
		String enc = null;
		try {
			enc = WASecurityManager.encrypt(plain, WASecurityManager.get().getEncryptionSalt());
		} catch (Exception ex) {
			logger.error("exception encrypting ", ex);
		}
		return enc;
	}
	public String extractPassword(Object obj) throws Exception {
		String res = null;
		if(obj == null){
			return res;
		}
		// The string-parsing upgrade path runs first, and the type-based extraction below runs
		// only when it yields null.
		res = extractPaswordforUpgrade(obj);
		if(res != null){
			return res;
		}
		
		if (obj instanceof Password) {
			res = ((Password) obj).getPlain();
		} else if (obj instanceof Map) {
			// A map must carry its ciphertext under the key encrypted, and a non-String value
			// there throws ClassCastException; a fresh factory object decrypts it with that
			// object's own salt.
			String enp = (String) ((Map) obj).get("encrypted");
			PasswordFactory passwordFactory = PasswordFactoryGetter.getPasswordFactory();
			Password pp = passwordFactory.getPasswordObject();
			pp.setEncrypted(enp);
			res = pp.getPlain();
		}else if(obj instanceof String){
			res = (String)obj;
		}
		 else
			throw new Exception("unknown value provided for Password field in properties");
		return res;
	}
	

	/**
	 * Recovers plaintext from a Password whose toString or decrypted plain text holds a serialized
	 * password. It tries quoted and encrypted= forms on toString, then the same forms on getPlain.
	 * It returns null for non-Password input or when no form matches.
	 */
	public String extractPaswordforUpgrade(Object obj){

		if(obj instanceof Password){
			String  str2, str1;
			String pp = ((Password) obj).toString();
			if (pp.startsWith("{") && pp.endsWith("}")) {
				// For text like {"encrypted":"X"} the split on quotes gives {, encrypted, :, X, },
				// so index 3 is the ciphertext X.
				String[] parts = pp.split("\"");
				if (parts != null && parts.length > 3) {
					PasswordFactory passwordFactory = PasswordFactoryGetter.getPasswordFactory();
					Password pp1 = passwordFactory.getPasswordObject();
					pp1.setEncrypted(parts[3]);
					return pp1.getPlain();
				}

				String[] parts2 = pp.split("encrypted=");
				if (parts2 != null && parts2.length > 1) {
					str2 = parts2[1];
					// Takes the text after the first encrypted= marker and drops its final two
					// characters before decrypting.
					str1 = str2.substring(0, str2.length() - 2);  
					PasswordFactory passwordFactory = PasswordFactoryGetter.getPasswordFactory();
					Password pp1 = passwordFactory.getPasswordObject();
					pp1.setEncrypted(str1);
					return pp1.getPlain();
				}

			}

			// As a fallback, the decrypted plain text is inspected, since it may itself hold a
			// serialized password; a null plain ends the search.
			pp = ((Password) obj).getPlain();
			if (pp == null) {
				return null;
			}
			if(pp.startsWith("{") && pp.endsWith("}")){
				String[] parts = pp.split("\"");
				if(parts != null && parts.length > 3){
					PasswordFactory passwordFactory = PasswordFactoryGetter.getPasswordFactory();
					Password pp1 = passwordFactory.getPasswordObject();
					pp1.setEncrypted(parts[3]);
					return pp1.getPlain();
				}
			}


			// Unlike the toString check, this marker search runs whether or not the text is
			// wrapped in braces.
			String[] parts2 = pp.split("encrypted=");
			if(parts2 != null && parts2.length > 1){
				str2 = parts2[1];
				str1 = str2.substring(0, str2.length() - 2);  
				PasswordFactory passwordFactory = PasswordFactoryGetter.getPasswordFactory();
				Password pp1 = passwordFactory.getPasswordObject();
				pp1.setEncrypted(str1);
				return pp1.getPlain();
			}



		}

		return null;
	}


}
