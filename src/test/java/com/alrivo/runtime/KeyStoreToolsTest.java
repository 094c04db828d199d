/*
 * Checks the command-line tools around the node and agent keystores, each configured only through
 * system properties. The tests cover the agent config generator storing a user password, the
 * server config generator failing in a child JVM, start-up reading passwords back out of a
 * keystore, and a property being added to the start-up file. PROPS lists every property these
 * tests set, and clear removes them after each test so no test sees another's settings.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KeyStoreToolsTest {

	private static final String[] PROPS = { "com.alrivo.platform.home", "taldadex.cluster.argsPassed",
			"taldadex.agent.jksFilePath", "taldadex.agent.jksPasswordFilePath", "taldadex.agent.keystorePassword",
			"taldadex.node.config.userPassword", "taldadex.node.jksFilePath", "taldadex.node.jksPasswordFilePath",
			"taldadex.cluster.sysPassword", "taldadex.cluster.oracleMDRKeyStorePassword", "taldadex.cluster.config.file.path" };

	@AfterEach
	void clear() {
		// Running this in AfterEach means a test that fails partway still leaves the JVM's
		// properties cleared for the next one.
		for (String p : PROPS) {
			System.clearProperty(p);
		}
	}

	@Test
	void agentConfigWritesTheUserPasswordToANewKeyStore() throws Exception {
		File dir = Files.createTempDirectory("agent").toFile();
		String jks = new File(dir, "aks.jks").getPath();
		String pwd = new File(dir, "aksKey.pwd").getPath();
		System.setProperty("taldadex.cluster.argsPassed", "true");
		System.setProperty("taldadex.agent.jksFilePath", jks);
		System.setProperty("taldadex.agent.jksPasswordFilePath", pwd);
		System.setProperty("taldadex.agent.keystorePassword", "agentStorePw");
		System.setProperty("taldadex.node.config.userPassword", "sysSecret");

		GenerateAgentConfig.main(new String[0]);

		// The value is read back through a new JKSOperations on the same store and password file,
		// so the assertion shows both files were written.
		assertEquals("sysSecret", new JKSOperations(jks, pwd).get("taldadex.node.config.userPassword"));
	}

	@Test
	void serverConfigExitsNonZeroWhenAPasswordIsMissing() throws Exception {
		File conf = Files.createTempDirectory("Platform").toFile();
		// The generator runs in its own JVM so its exit status can be checked. The system password
		// property is never passed, and status 1 is the expected outcome.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dtaldadex.cluster.argsPassed=true",
				"-Dtaldadex.node.jksFilePath=" + dir(conf, "sks.jks"), "-Dtaldadex.node.jksPasswordFilePath="
						+ dir(conf, "sksKey.pwd"), "-Dtaldadex.node.keystorePassword=storePw1",
				GenerateServerConfig.class.getName()).redirectErrorStream(true).start();
		// Closing the child's standard input makes any read from it see end of stream instead of
		// waiting for input that never comes.
		p.getOutputStream().close();
		String text = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor(), text);
	}

	@Test
	void serverKeyStoreIsReadAtStartUp() throws Exception {
		File home = Files.createTempDirectory("Platform").toFile();
		new File(home, "conf").mkdirs();
		// The store and its password file sit under conf in the temporary home, and the home is
		// then set through the property, so setAllPropertiesFromKeyStore is expected to find them
		// there.
		JKSOperations jks = new JKSOperations(home + "/conf/sks.jks", home + "/conf/sksKey.pwd");
		jks.create("storePw");
		jks.put(NodeStartUp.InitializerParams.Params.getSysPassword(), "sysPw");
		jks.put(NodeStartUp.InitializerParams.Params.getOracleMDRKeyStorePassword(), "oraclePw");
		System.setProperty("com.alrivo.platform.home", home.getPath());
		NodeStartUp.setPlatformHome();

		Properties props = new Properties();
		// Start-up copies keystore entries both into the given Properties and into system
		// properties, as the three checks show.
		NodeStartUp.setAllPropertiesFromKeyStore(props);
		assertEquals("sysPw", props.get(NodeStartUp.InitializerParams.Params.getSysPassword()));
		assertEquals("sysPw", System.getProperty("taldadex.cluster.sysPassword"));
		assertEquals("oraclePw", System.getProperty("taldadex.cluster.oracleMDRKeyStorePassword"));

		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream stdout = System.out;
		System.setOut(new java.io.PrintStream(out, true));
		try {
			ReadOracleCertPasswordFromJKS.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// Exact equality means the tool prints the stored password with no trailing newline.
		assertEquals("oraclePw", out.toString());

		// Pointing the home at a directory that does not exist must make the keystore read throw.
		System.setProperty("com.alrivo.platform.home", dir(home, "missing"));
		NodeStartUp.setPlatformHome();
		assertThrows(Exception.class, () -> NodeStartUp.setAllPropertiesFromKeyStore(new Properties()));
	}

	@Test
	void systemPropertyIsAddedToTheStartUpFile() throws Exception {
		File file = File.createTempFile("startUp", ".properties");
		Files.writeString(file.toPath(), "HttpPort=9999\n");
		System.setProperty("taldadex.cluster.config.file.path", file.getPath());
		WriteSystemPropsToStartUpFile.getInstance().putSystemPropToStartUpFile("LeeRate", "5");
		Properties props = new Properties();
		props.load(new java.io.FileReader(file));
		// The existing HttpPort entry must survive the write, so the tool adds to the file rather
		// than replacing it.
		assertEquals("9999", props.getProperty("HttpPort"));
		assertEquals("5", props.getProperty("LeeRate"));
	}

	private static String dir(File parent, String name) {
		return new File(parent, name).getPath();
	}
}
