/*
 * Starts a full Server three times, in order, on one platform home. GenerateServerConfig writes
 * the home's keystore, and its start-up file names free ports and a fresh Derby database. The
 * first start must create the system user, roles, admin, licence and default alerts, serve HTTP,
 * and run compiled applications. The second start, on the same repository, must keep those objects
 * and bring each application back in the state it had at stop; it also runs the password encryptor
 * and the old-config converter in child JVMs and checks their output against the cluster salt. The
 * third start, after the licence lines are removed, must fail.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.alrivo.TestMdr;
import com.alrivo.logging.TaldadexHeader;
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.alert.SystemAlertsHelper;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.ser.EncryptDecrypt;
import com.alrivo.uuid.UUID;

/**
 * Starts the server in this process on a platform home made by GenerateServerConfig, with the
 * metadata repository on Derby's network server started here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerStartTest {

	private static File home;
	/**
	 * Holds the sys user from the first start, so the second start can show the same user was
	 * reused rather than created again.
	 */
	private static MetaInfo.User firstSys;
	private static int httpPort;
	/**
	 * Holds a copy of every system property taken before setup; it is restored after all tests
	 * because setup sets many of them.
	 */
	private static Properties savedProperties;

	@BeforeAll
	static void makeHome() throws Exception {
		savedProperties = (Properties) System.getProperties().clone();
		// The returned location is written below as MetaDataRepositoryLocation, so every start in
		// this class uses the same Derby server.
		String location = TestMdr.startDerby("srv", System.out);
		home = Files.createTempDirectory("platform").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		System.setProperty("taldadex.cluster.argsPassed", "true");
		System.setProperty("taldadex.node.jksFilePath", new File(conf, "sks.jks").getPath());
		System.setProperty("taldadex.node.jksPasswordFilePath", new File(conf, "sksKey.pwd").getPath());
		System.setProperty("taldadex.node.keystorePassword", "storePw1");
		System.setProperty("taldadex.cluster.sysPassword", "sysPw1");
		System.setProperty("taldadex.cluster.adminPassword", "adminPw1");
		System.setProperty("taldadex.cluster.saasadminPassword", "saasPw1");
		System.setProperty("taldadex.cluster.metaDataRepositoryDB", "derby");
		System.setProperty("taldadex.cluster.metadataPassword", "mdrPw1");
		System.setProperty("taldadex.cluster.meteringPassword", "meterPw1");
		// Only the constructor is called, and the assertion shows it wrote the keystore at the
		// path given by the properties.
		new GenerateServerConfig();
		assertTrue(new File(conf, "sks.jks").exists());
		// Both listener ports come from freePort, and the cluster and database names carry
		// nanoTime so each run gets its own. The commented LicenceKey and ProductKey lines are the
		// placeholders that the first start is checked to replace with real entries.
		Files.write(new File(conf, "startUp.properties").toPath(), ("WAClusterName=srv" + System.nanoTime()
				+ "\nCompanyName=Acme\nInterfaces=127.0.0.1\nIsTcpIpCluster=true\nHzListenerPort=" + TestMdr.freePort()
				+ "\nHttpPort=" + (httpPort = TestMdr.freePort()) + "\nHttpsEnabled=false"
				+ "\nMetaDataRepositoryLocation=" + location + "\nMetaDataRepositoryDBname=srvtest"
				+ System.nanoTime() + ";create=true\n# LicenceKey=\n# ProductKey=\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("com.alrivo.platform.home", home.getPath());
	}

	@AfterAll
	static void stopDerby() throws Exception {
		System.setProperties(savedProperties);
		TestMdr.stopDerby();
	}

	private static List<String> appManagerAlerts(Server server) throws Exception {
		// Returns name:isSysDefined for each alert rule in the app manager namespace, sorted so
		// the comparison with a fixed list does not depend on set order.
		return ((Set<?>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.SYSALERTRULE, server.sessionID))
				.stream().map(a -> (MetaInfo.SysAlertRule) a).filter(a -> a.nsName.equals(SystemAlertsHelper.AppManAlertNameSpace))
				.map(a -> a.name + ":" + a.isSysDefined).sorted().collect(Collectors.toList());
	}

	private static MetaInfo.MetaObject get(EntityType type, String name) throws Exception {
		// Reads straight from the repository's database layer by name in the Global namespace,
		// with no session token.
		return (MetaInfo.MetaObject) MetaDataDBOps.getInstance().get(type, null, "Global", name, null, MDConstants.typeOfGet.BY_NAME);
	}

	@Test
	@Order(1)
	void firstStartCreatesSysUserRolesAndAdmin() throws Exception {
		Server server = new Server();
		try {
			// stop runs in finally so that a failed assertion still shuts the server down before
			// the next ordered test starts.
			server.start();
			firstSys = (MetaInfo.User) get(EntityType.USER, "sys");
			assertNotNull(firstSys);
			assertNotNull(get(EntityType.ROLE, "serverRole"));
			assertNotNull(get(EntityType.ROLE, "agentRole"));
			assertNotNull(get(EntityType.USER, "admin"));
			assertNotNull(WASecurityManager.get().authenticate("admin", "adminPw1"));
			Set<?> licences = MetadataRepository.getINSTANCE().getByEntityType(EntityType.LICENSE, server.sessionID);
			assertEquals(1, licences.size());
			assertTrue(((MetaInfo.LicenseInfo) licences.iterator().next()).isCurrentLicense());
			HttpResponse<String> health = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/api/v2/healthz")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, health.statusCode(), health.body());
			// The cluster salt endpoint takes a form body carrying the server's own session token.
			HttpResponse<String> salt = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
					+ httpPort + "/security/clusterSalt")).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("clusterName=x&token=" + server.sessionID.getUUIDString())).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, salt.statusCode(), salt.body());
			assertTrue(salt.body().contains("\"clusterSalt\""), salt.body());
			String saasadmin = WASecurityManager.get().authenticate("saasadmin", "saasPw1").getUUIDString();
			HttpResponse<String> rates = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
					URI.create("http://127.0.0.1:" + httpPort + "/api/v2/metering/rate/adapter"))
					.header("Authorization", "Token " + saasadmin).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("[{\"adapterName\":\"DatabaseReader\"}]")).build(),
					HttpResponse.BodyHandlers.ofString());
			// A rate entry that lacks required fields must be rejected with this message; the
			// status code is not checked.
			assertTrue(rates.body().contains("Missing required field"), rates.body());
			assertNotNull(MetaDataDBOps.getInstance().getSecurityInfoByUUID(NodeHandshake.UUID_FOR_CLUSTER_PASSWORD));
			assertEquals(server.getServerID(), Server.getServer().getServerID());
			String conf = new String(Files.readAllBytes(new File(home, "conf/startUp.properties").toPath()), StandardCharsets.UTF_8);
			// After the first start, the file must hold uncommented LicenceKey and ProductKey
			// lines, each at the start of a line.
			assertTrue(conf.contains("\nLicenceKey=") && conf.contains("\nProductKey="));
			assertEquals(List.of("AppManager_HighCpuUsage:true", "AppManager_HighMemoryUsage:true"), appManagerAlerts(server));
			Context admin = new Context(WASecurityManager.get().authenticate("admin", "adminPw1"));
			// Kept is left running and Held is left stopped, so the second start can check that
			// each comes back in its own state.
			Compiler.compile("CREATE TYPE T (a String); CREATE APPLICATION Kept; END APPLICATION Kept; DEPLOY APPLICATION Kept;"
					+ " START APPLICATION Kept; CREATE APPLICATION Held; END APPLICATION Held; DEPLOY APPLICATION Held;"
					+ " START APPLICATION Held; STOP APPLICATION Held;", admin, (stmt, c) -> c.compileStmt(stmt));
			assertNotNull(MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.TYPE, "admin", "T", null, server.sessionID));
			String header = new TaldadexHeader().lookup(null, "logHeader");
			// The log header must show this build's version, a finished start and a cluster of one
			// member.
			assertTrue(header.contains(Version.getVersionString()) && header.contains("Is node done initializing: true")
					&& header.contains("Number of active members: 1"), header);
		} finally {
			server.stop();
		}
	}

	@Test
	@Order(2)
	void secondStartVerifies() throws Exception {
		Server server = new Server();
		try {
			server.start();
			// The same sys UUID and a single licence show that the second start reused what the
			// first one made.
			assertEquals(firstSys.getUuid(), get(EntityType.USER, "sys").getUuid());
			assertEquals(1, MetadataRepository.getINSTANCE().getByEntityType(EntityType.LICENSE, server.sessionID).size());
			assertEquals(List.of("AppManager_HighCpuUsage:true", "AppManager_HighMemoryUsage:true"), appManagerAlerts(server));
			MetaInfo.DeploymentGroup dg = (MetaInfo.DeploymentGroup) MetadataRepository.getINSTANCE().getMetaObjectByName(
					EntityType.DG, "Global", "default", null, server.sessionID);
			// The default deployment group holds only this server, even though a different Server
			// instance registered in the first start.
			assertEquals(Set.of(server.getServerID()), dg.groupMembers.keySet());
			assertEquals(Set.of("default"), server.getDeploymentGroups());
			MetaInfo.MetaObject kept = MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.APPLICATION, "admin",
					"Kept", null, server.sessionID);
			// Polls up to 300 times at 100 ms, about 30 seconds, until Kept is open as a Flow and
			// RUNNING. The assertions after the loop report whichever condition never became true.
			for (int i = 0; i < 300 && !(server.getOpenObject(kept.getUuid()) instanceof Flow
					&& FlowUtil.getCurrentStatus(kept.getUuid()).getStatus() == MetaInfo.StatusInfo.Status.RUNNING); i++) {
				Thread.sleep(100);
			}
			assertTrue(server.getOpenObject(kept.getUuid()) instanceof Flow, "an application running when the cluster stopped runs again");
			assertEquals(MetaInfo.StatusInfo.Status.RUNNING, FlowUtil.getCurrentStatus(kept.getUuid()).getStatus());
			UUID held = MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.APPLICATION, "admin", "Held", null,
					server.sessionID).getUuid();
			// The same bounded wait, this time until Held is open and STOPPED.
			for (int i = 0; i < 300 && !(server.getOpenObject(held) instanceof Flow
					&& FlowUtil.getCurrentStatus(held).getStatus() == MetaInfo.StatusInfo.Status.STOPPED); i++) {
				Thread.sleep(100);
			}
			assertEquals(MetaInfo.StatusInfo.Status.STOPPED, FlowUtil.getCurrentStatus(held).getStatus());
			// Held is undeployed and deployed again. A status of DEPLOYED shows that the redeploy
			// does not restore the earlier stopped status.
			Compiler.compile("UNDEPLOY APPLICATION Held; DEPLOY APPLICATION Held;", new Context(WASecurityManager.get()
					.authenticate("admin", "adminPw1")), (stmt, c) -> c.compileStmt(stmt));
			assertEquals(MetaInfo.StatusInfo.Status.DEPLOYED, FlowUtil.getCurrentStatus(held).getStatus(),
					"a deploy after the restart does not end in the status the application had before it");

			// The encryptor runs in a child JVM on the same home. Its merged output is read whole,
			// and the exit status must be 0.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), "-Dcom.alrivo.platform.home=" + home.getPath(),
					"-Dtaldadex.cluster.passwordToBeEncrypted=srcDbPw9", PasswordEncryptor.class.getName())
					.redirectErrorStream(true).start();
			String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, p.waitFor(), text);
			String prefix = "Encrypted password is : ";
			assertTrue(text.contains(prefix), text);
			// The encrypted text is whatever follows the prefix up to the first line break. It
			// must decrypt, with the cluster salt stored in the repository, back to the password
			// that was passed in.
			String encrypted = text.substring(text.indexOf(prefix) + prefix.length()).split("\\R")[0].trim();
			byte[] clusterSalt = MetadataRepository.getINSTANCE()
					.getSecurityInfoByUUID(EncryptDecrypt.UUID_FOR_SALT, server.sessionID).getSalt();
			assertEquals("srcDbPw9", WASecurityManager.decrypt(encrypted, clusterSalt));

			Properties conf = new Properties();
			conf.load(new java.io.FileReader(new File(home, "conf/startUp.properties")));
			// A Random with a fixed seed yields the same 8 bytes on every run. They are used to
			// encrypt the repository password in the old-format file that the converter reads.
			Random fixed = new Random("wactionrepos".hashCode());
			byte[] oldSalt = new byte[8];
			fixed.nextBytes(oldSalt);
			File old = Files.createTempDirectory("oldconf").toFile();
			Files.write(new File(old, "startUp.properties").toPath(), List.of("MetaDataRepositoryLocation="
					+ conf.getProperty("MetaDataRepositoryLocation"), "MetaDataRepositoryDBname=" + conf.getProperty("MetaDataRepositoryDBname"),
					"MetaDataRepositoryUname=waction", "MetaDataRepositoryPass=" + WASecurityManager.encrypt("mdrPw1", oldSalt)));
			// The conf-style file holds the cluster password in quotes, along with the repository
			// type.
			Files.write(new File(old, "taldadex.conf").toPath(), List.of("WA_CLUSTER_PASSWORD=\"clusterPw9\"", "WA_METADATA_DB=derby"));
			Files.write(new File(old, "new.properties.default").toPath(), List.of("WAClusterPassword=", "MetaDataRepositoryPass="));
			// The converter gets the new file path, the old conf file and the old start-up file;
			// the default file next to the new path lists the two keys with empty values.
			p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), "-Dtaldadex.node.startUpFilePath=" + old + "/new.properties",
					"-Dtaldadex.node.taldadexConfFilePath=" + old + "/taldadex.conf",
					"-Dtaldadex.node.oldStartUpFilePath=" + old + "/startUp.properties", TaldadexConfToStartUpProps.class.getName())
					.redirectErrorStream(true).start();
			text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, p.waitFor(), text);
			Properties converted = new Properties();
			converted.load(new java.io.FileReader(new File(old, "new.properties")));
			// Both values in the converted file must decrypt with the cluster salt, so the old
			// repository password is re-encrypted and the conf file's cluster password is
			// encrypted.
			assertEquals("clusterPw9", WASecurityManager.decrypt(converted.getProperty("WAClusterPassword"), clusterSalt));
			assertEquals("mdrPw1", WASecurityManager.decrypt(converted.getProperty("MetaDataRepositoryPass"), clusterSalt));
		} finally {
			server.stop();
		}
	}

	@Test
	@Order(3)
	void expiredTrialRefusesToStart() throws Exception {
		File file = new File(home, "conf/startUp.properties");
		// Removes both licence lines that the first start wrote.
		List<String> lines = Files.readAllLines(file.toPath()).stream()
				.filter(l -> !l.startsWith("LicenceKey=") && !l.startsWith("ProductKey=")).collect(Collectors.toList());
		Files.write(file.toPath(), lines);
		// The home's last access time is moved back eight days. With no licence keys in the file,
		// the start is expected to fail with a licence-expired message.
		Files.setAttribute(home.toPath(), "lastAccessTime",
				FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
		Server server = new Server();
		try {
			Exception e = assertThrows(Exception.class, server::start);
			assertTrue(e.getMessage().contains("License expired"), e.getMessage());
		} finally {
			// stop is still called after the failed start, so the test leaves no server running.
			server.stop();
		}
	}
}
