/*
 * A command-line tool that encrypts a password and prints the Base64 result. The plaintext
 * password and an optional passphrase come from system properties. The AES helper is built from a
 * MetaDataDBOps handle, so encrypt first loads the startup configuration and passes the metadata
 * repository location, name, user and password to MetaDataDBOps.
 */
package com.alrivo.runtime;

import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.security.AES;

import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

public class PasswordEncryptor {

	MetaDataDBOps instance;

	private void encryptPasswords() throws Exception {

		String passphrase = System.getProperty("taldadex.cluster.passphraseForEncryption");
		String password = System.getProperty("taldadex.cluster.passwordToBeEncrypted");
		if (password == null || password.isEmpty()) {
			System.out.println("Please enter a password");
			// A missing or empty password ends the process with -1 before any configuration is
			// read.
			System.exit(-1);
		}

		password = encrypt(password, passphrase);
		System.out.println("Encrypted password is : " + password);
	}

	private String encrypt(String password, String passphrase) throws Exception {

		Properties props = getMDRDetails();

		String dbLoc = (String) props.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryLocation());
		String dbName = (String) props.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryDBname());
		String dbUname = (String) props.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryUname());
		String dbPass = (String) props.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryPass());

		MetaDataDBOps metaDataDBOps = MetaDataDBOps.getInstance();
		MetaDataDBOps.setDBDetails(dbLoc, dbName, dbUname, dbPass);
		BaseServer.setMetaDataDbProviderDetails();
		AES aes = AES.getInstance(metaDataDBOps);

		byte[] salt = null;
		if (passphrase != null && !passphrase.isEmpty()) {
			// The salt is the first 8 bytes of the passphrase in the platform default encoding,
			// zero-padded when shorter: "abc" gives a, b, c and five zero bytes. With no
			// passphrase the salt stays null.
			salt = Arrays.copyOf(passphrase.getBytes(), 8);
		}

		return Base64.encodeBase64String(aes.getEncryptedBytes(password.getBytes("UTF-8"), salt));

	}

	private Properties getMDRDetails() throws Exception {
		NodeStartUp.setPlatformHome();
		Properties props = ReadConfigFile.setAllPropertiesFromPropertyFile();
		NodeStartUp.setAllPropertiesFromKeyStore(props);
		return props;
	}

	public static void main(String[] args) throws Exception {
		PasswordEncryptor passwordEncryptor = new PasswordEncryptor();
		passwordEncryptor.encryptPasswords();
	}

}
