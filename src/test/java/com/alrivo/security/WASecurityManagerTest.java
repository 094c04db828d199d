/*
 * Exercises WASecurityManager against a started repository. It covers login and logout, tokens,
 * and permission checks for a role granted read on one namespace's streams. It also covers
 * decryption of values encrypted with the cluster salt or a passphrase salt, and the tool that
 * turns a conf file into startUp.properties.
 */
package com.alrivo.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.exception.SecurityException;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;

class WASecurityManagerTest {

	@BeforeAll
	static void start() throws Exception {
		TestMdr.start("sec-test");
		MetadataRepository.getINSTANCE().initialize();
	}

	@AfterAll
	static void stop() throws Exception {
		TestMdr.stop();
	}

	@Test
	void loginTokensAndPermissions() throws Exception {
		// The test logs in with each user name followed by Pw.
		TestMdr.user("admin", TestMdr.role("admin"));
		MetaInfo.Role reader = TestMdr.role("ns1reader");
		// Grants read on streams of any name in ns1.
		reader.grantPermission(new ObjectPermission("ns1", ObjectPermission.Action.read, ObjectPermission.ObjectType.stream, "*"));
		TestMdr.user("alice", reader);
		WASecurityManager sm = WASecurityManager.get();

		AuthToken admin = sm.authenticate("admin", "adminPw");
		assertNotNull(admin);
		assertTrue(sm.isAuthenticated(admin));
		assertEquals("admin", sm.getAuthenticatedUser(admin).getUserId());
		assertThrows(SecurityException.class, () -> sm.authenticate("admin", "wrong"));
		assertThrows(SecurityException.class, () -> sm.authenticate("nobody", "adminPw"));

		MetaInfo.Stream stream = new MetaInfo.Stream();
		stream.nsName = "ns1";
		stream.name = "s1";
		stream.type = com.alrivo.runtime.components.EntityType.STREAM;
		// The longer login form, with extra client details, yields a token just as the short one
		// does.
		AuthToken alice = sm.authenticate("alice", "alicePw", "client1", "UI");
		assertTrue(PermissionUtility.checkPermission(stream, ObjectPermission.Action.read, alice, true));
		// Read was granted but drop was not, so the check throws rather than returning false; the
		// admin passes.
		assertThrows(SecurityException.class,
				() -> PermissionUtility.checkPermission(stream, ObjectPermission.Action.drop, alice, true));
		assertTrue(PermissionUtility.checkPermission(stream, ObjectPermission.Action.drop, admin, true));

		sm.logout(alice);
		assertFalse(sm.isAuthenticated(alice));
		// After logout the token is neither authenticated nor allowed what its role granted.
		assertFalse(sm.isAllowed(alice, new ObjectPermission("ns1", ObjectPermission.Action.read, ObjectPermission.ObjectType.stream, "s1")));
	}

	@Test
	void passwordEncryptedWithTheClusterSaltOrAPassphraseDecryptsBack() throws Exception {
		AES aes = AES.getInstance(MetaDataDBOps.getInstance());
		// A null salt encrypts with the cluster salt, which decrypt applies both for null and for
		// the salt the manager reports.
		String withClusterSalt = Base64.encodeBase64String(aes.getEncryptedBytes("dbSecret".getBytes("UTF-8"), null));
		assertEquals("dbSecret", WASecurityManager.decrypt(withClusterSalt, null));
		assertEquals("dbSecret", WASecurityManager.decrypt(withClusterSalt, WASecurityManager.get().getEncryptionSalt()));

		// Arrays.copyOf pads the six bytes of phrase with two zero bytes to make an eight-byte
		// salt.
		byte[] salt = Arrays.copyOf("phrase".getBytes(), 8);
		String withPassphrase = Base64.encodeBase64String(aes.getEncryptedBytes("dbSecret".getBytes("UTF-8"), salt));
		assertEquals("dbSecret", WASecurityManager.decrypt(withPassphrase, salt));
		// Without the passphrase salt, decryption fails.
		assertThrows(Exception.class, () -> WASecurityManager.decrypt(withPassphrase, null));
	}

	@Test
	void taldadexConfIsConvertedToStartUpProperties() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("upgrade").toFile();
		File startUp = new File(dir, "startUp.properties");
		// The template leaves the keys empty and puts CompanyName behind a comment mark; the conf
		// file uses different key names, with one value in quotes.
		write(new File(dir, "startUp.properties.default"), "WAClusterName=\n# CompanyName\nWAAdminPassword=\n");
		write(new File(dir, "taldadex.conf"), "WA_CLUSTER_NAME=\"c1\"\nWA_COMPANY_NAME=Acme\nWA_ADMIN_PASSWORD=adminPw\n");
		write(new File(dir, "old.properties"), "");
		// The tool reads its three file paths from these system properties.
		System.setProperty("taldadex.node.startUpFilePath", startUp.getPath());
		System.setProperty("taldadex.node.taldadexConfFilePath", new File(dir, "taldadex.conf").getPath());
		System.setProperty("taldadex.node.oldStartUpFilePath", new File(dir, "old.properties").getPath());

		com.alrivo.runtime.TaldadexConfToStartUpProps.main(new String[0]);

		java.util.Properties props = new java.util.Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream(startUp)) {
			props.load(in);
		}
		// The quotes are stripped, the commented key is filled in, and the password is stored
		// encrypted with the cluster salt.
		assertEquals("c1", props.getProperty("WAClusterName"));
		assertEquals("Acme", props.getProperty("CompanyName"));
		assertEquals("adminPw", WASecurityManager.decrypt(props.getProperty("WAAdminPassword"), null));
	}

	private static void write(File file, String text) throws Exception {
		java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
