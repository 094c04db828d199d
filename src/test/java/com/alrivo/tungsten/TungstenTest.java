/*
 * Tests the Tungsten console end to end: a child JVM runs this class's main as the cluster member,
 * and the test JVM joins it as a client, then feeds the console scripted input and searches its
 * printed output. The two processes handshake over the child's stdout with a READY line, and the
 * child stops when the test closes its stdin. Each console call replaces System.out to capture
 * output, and repository lookups use a short-lived admin login.
 */
package com.alrivo.tungsten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;
import com.alrivo.security.WASecurityManager;

/**
 * The console, a Hazelcast client in this JVM, against a cluster member with the MDR on Derby in a
 * child JVM.
 */
class TungstenTest {

	/**
	 * Both JVMs use this name and password, the member through the system property and the client
	 * through joinCluster.
	 */
	private static final String CLUSTER = "con-test";
	private static final String CLUSTER_PASSWORD = "conPw";
	private static Process member;

	/** The cluster member: Derby, the MDR, users admin and alice. Runs until its input closes. */
	public static void main(String[] args) throws Exception {
		System.setProperty("taldadex.cluster.password", CLUSTER_PASSWORD);
		// args[0] is the Hazelcast port chosen by the parent; logs go to stderr because stdout
		// carries the handshake.
		TestMdr.start(CLUSTER, args[0], System.err);
		MetadataRepository.getINSTANCE().initialize();
		TestMdr.user("admin", TestMdr.role("admin"));
		TestMdr.user("alice");
		System.out.println("READY");
		System.out.flush();
		// Blocks until the parent closes the child's stdin.
		while (System.in.read() >= 0) {
		}
		TestMdr.stop();
		// Exits explicitly so no leftover thread keeps the child running.
		System.exit(0);
	}

	@BeforeAll
	static void start() throws Exception {
		// Picks a free port here and hands it to both the child and the client properties.
		String hzPort = String.valueOf(TestMdr.freePort());
		member = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TungstenTest.class.getName(), hzPort)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(member.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Skips any output before READY; a null line means the child ended first, and the
		// assertion reports it.
		while ((line = out.readLine()) != null && !line.equals("READY")) {
		}
		assertEquals("READY", line, "cluster member did not start");
		System.setProperty("taldadex.node.interface", "127.0.0.1");
		System.setProperty("taldadex.node.hazelcast.port", hzPort);
		Tungsten.joinCluster(CLUSTER, CLUSTER_PASSWORD);
		assertTrue(HazelcastSingleton.isClientMember());
	}

	@AfterAll
	static void stop() throws Exception {
		HazelcastSingleton.get().shutdown();
		System.clearProperty("taldadex.node.hazelcast.client");
		// Closing stdin ends the child's read loop; it gets 30 seconds to stop before being
		// killed.
		member.getOutputStream().close();
		if (!member.waitFor(30, TimeUnit.SECONDS)) {
			member.destroy();
		}
	}

	/** Runs the console on the input and returns what it printed. */
	private static String console(String input) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on, so nothing is lost when the original stream is restored in finally.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			Tungsten t = new Tungsten(new BufferedReader(new StringReader(input)), false);
			// login(null, null) reads the user and password from the input and tries again after a
			// failure; when it does not succeed, nothing runs.
			if (t.login(null, null)) {
				t.run();
				t.logout();
			}
		} finally {
			System.setOut(saved);
		}
		String out = bytes.toString("UTF-8");
		// Echoes the captured text to the real stdout for the test log.
		saved.print(out);
		return out;
	}

	private static MetaInfo.MetaObject get(EntityType type, String ns, String name) throws Exception {
		// Each lookup logs in and out again, so no token outlives it.
		AuthToken token = WASecurityManager.get().authenticate("admin", "adminPw");
		try {
			return MetadataRepository.getINSTANCE().getMetaObjectByName(type, ns, name, null, token);
		} finally {
			WASecurityManager.get().logout(token);
		}
	}

	@Test
	void loginRefusesAWrongPasswordAndQuitEndsTheSession() throws Exception {
		// QUIT stops the session, so q2 is never created.
		String out = console("alice\nwrong\nadmin\nadminPw\nCREATE NAMESPACE q1;\nQUIT;\nCREATE NAMESPACE q2;\n");
		assertTrue(out.contains("Login failed: Invalid username or password"), out);
		assertTrue(out.contains("Successfully connected as admin to cluster " + CLUSTER), out);
		assertNotNull(get(EntityType.NAMESPACE, "Global", "q1"));
		assertNull(get(EntityType.NAMESPACE, "Global", "q2"));
		assertTrue(Tungsten.quit);
		// With no password line left, the login never succeeds.
		assertFalse(console("admin\n").contains("Successfully"));
	}

	@Test
	void consoleCommandsAndStatements() throws Exception {
		File spool = new File("target/con-spool.txt");
		String out = console("admin\nadminPw\n"
				+ "HELP; HELP SPOOL; HELP history;\n"
				+ "SPOOL ON TO '" + spool.getPath() + "';\n"
				+ "CREATE NAMESPACE ns2;\n"
				+ "CREATE TYPE ns2.T1 (id String KEY,\n v Integer);\n"
				+ "SPOOL OFF;\n"
				+ "CREATE STREAM ns2.S1 OF ns2.T1 GRACE PERIOD 'x';\n"
				+ "CREATE ROLE ns2.r1; -- runs after the error\n"
				+ "SET PRINTFORMAT = json;\n"
				+ "SET BATCHMODE = ON;\n"
				+ "CREATE STREAM ns2.S2 OF ns2.T1;\n"
				+ "GO;\n"
				+ "HISTORY;\n"
				+ "HISTORY 30;\n"
				+ "STATUS nothing;\n"
				+ "CONNECT alice alicePw;\n"
				+ "CREATE DG dg2 (s1);\n"
				+ "QUIT;\n");
		assertTrue(out.contains("HELP <command> describes one of"), out);
		assertTrue(out.contains("SPOOL command usages are as follows"), out);
		assertTrue(out.contains("HISTORY command usages are as follows"), out);
		String spooled = new String(Files.readAllBytes(spool.toPath()), StandardCharsets.UTF_8);
		// Only the namespace and type results fall between SPOOL ON and SPOOL OFF.
		assertEquals(2, spooled.split("-> SUCCESS", -1).length - 1, spooled);
		assertFalse(spooled.contains("Spooling to"), spooled);
		// S1 fails on its grace period, yet the role on the next line is still created.
		assertTrue(out.contains("Syntax error"), out);
		assertNotNull(get(EntityType.TYPE, "ns2", "T1"));
		assertNull(get(EntityType.STREAM, "ns2", "S1"));
		assertNotNull(get(EntityType.ROLE, "ns2", "r1"));
		assertTrue(out.contains("PRINTFORMAT = JSON") && out.contains("BATCHMODE = true"), out);
		assertNotNull(get(EntityType.STREAM, "ns2", "S2"));
		// History numbers every statement, the failed one included, so GO is entry 13 and there is
		// no entry 30.
		assertTrue(out.contains("2. HELP SPOOL;") && out.contains("13. GO;"), out);
		assertTrue(out.contains("No command 30 in the history"), out);
		assertTrue(out.contains("No application or server named nothing"), out);
		assertTrue(out.contains("Successfully connected as alice"), out);
		// After CONNECT alice, the next statement is resolved in a namespace named alice, which
		// does not exist.
		assertTrue(out.contains("-> FAILURE Namespace does not exist: alice"), out);
		assertNull(get(EntityType.DG, "Global", "dg2"));
	}

	@Test
	void listAndDescribe() throws Exception {
		String out = console("admin\nadminPw\nCREATE NAMESPACE ns3; USE ns3; CREATE TYPE T3 (id String);\n"
				+ "CREATE STREAM S3 OF T3; LIST STREAMS; LIST NAMESPACES; DESCRIBE STREAM S3; DESCRIBE T3;\n"
				+ "CREATE APPLICATION A3; END APPLICATION A3; DESCRIBE APPLICATION A3;\n"
				+ "DESCRIBE nothing; LIST SESSIONS; LIST THINGS; QUIT;\n");
		assertTrue(out.contains("STREAM 1 =>  ns3.S3") && out.matches("(?s).*NAMESPACE \\d+ =>  ns3\n.*"), out);
		assertTrue(out.contains("STREAM ns3.S3 CREATED") && out.contains("OF ns3.T3") && out.contains("TYPE ns3.T3 CREATED"), out);
		assertTrue(out.contains("No objects nothing found."), out);
		// A new application with no checkpoint says so in its description.
		assertTrue(out.contains("RESTART POSITION: no checkpoint recorded"), out);
		assertTrue(out.contains("* admin") && out.contains("Tungsten"), out);
		// A type name not in plural form gets the usage message.
		assertTrue(out.contains("List command is followed by an object type in plural form"), out);
	}
}
