/*
 * Encrypts and decrypts byte arrays through PasswordHelper, using either the caller's salt or one
 * cluster-wide salt kept in the metadata repository. getInstance keeps one instance per
 * MetaDataDBOps and replaces it when a different repository object is passed. That instance caches
 * the cluster salt after its first lookup. getClusterSalt reads the salt, creates and stores a
 * random one when none exists, then reads it back so every caller gets the stored copy.
 */
package com.alrivo.security;

import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.SecurityInfo;
import com.alrivo.ser.EncryptDecrypt;

import java.security.GeneralSecurityException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AES {
	private static final Logger logger = LogManager.getLogger(AES.class);
	private static AES instance;

	private final MetaDataDBOps metaDataDBOps;
	private volatile byte[] clusterSalt;

	private AES(MetaDataDBOps metaDataDBOps) {
		this.metaDataDBOps = metaDataDBOps;
	}

	public static synchronized AES getInstance(MetaDataDBOps metaDataDBOps) {
		// A new instance starts with no cached salt, so passing another repository object forces a
		// fresh salt lookup.
		if (instance == null || instance.metaDataDBOps != metaDataDBOps) {
			instance = new AES(metaDataDBOps);
		}
		return instance;
	}

	public byte[] getEncryptedBytes(byte[] plainText, byte[] salt) throws GeneralSecurityException {
		// A null salt selects the cluster salt; an empty non-null salt is passed on and rejected
		// by PasswordHelper.getKey.
		return PasswordHelper.encryptBytes(plainText, salt == null ? getClusterSalt() : salt);
	}

	byte[] getDecryptedBytes(byte[] encrypted, byte[] salt) throws GeneralSecurityException {
		return PasswordHelper.decryptBytes(encrypted, salt == null ? getClusterSalt() : salt);
	}

	/**
	 * Synchronized so that two first callers cannot each create and store a different random salt
	 * on this instance.
	 */
	synchronized byte[] getClusterSalt() {
		if (clusterSalt == null) {
			SecurityInfo securityInfo = metaDataDBOps.getSecurityInfoByUUID(EncryptDecrypt.UUID_FOR_SALT);
			if (securityInfo == null || securityInfo.getSalt() == null) {
				byte[] salt = PasswordHelper.getRandomSalt();
				if (!metaDataDBOps.storeSecurityInfo(new SecurityInfo(EncryptDecrypt.UUID_FOR_SALT, salt, "AES", null))) {
					throw new IllegalStateException("Cannot store the cluster encryption salt in the metadata repository");
				}
				logger.info("Created the cluster encryption salt");
				// Reading back after the store makes the cached salt the one the repository holds,
				// not only the local random bytes.
				securityInfo = metaDataDBOps.getSecurityInfoByUUID(EncryptDecrypt.UUID_FOR_SALT);
				if (securityInfo == null || securityInfo.getSalt() == null) {
					throw new IllegalStateException("Cannot read the cluster encryption salt from the metadata repository");
				}
			}
			clusterSalt = securityInfo.getSalt();
		}
		return clusterSalt;
	}
}
