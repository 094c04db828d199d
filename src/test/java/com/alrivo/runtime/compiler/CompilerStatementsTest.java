package com.alrivo.runtime.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.exception.SecurityException;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

class CompilerStatementsTest {

	private static NetworkServerControl derby;
	private static Context admin;
	private static Context alice;
	private static final MetadataRepository mdr = MetadataRepository.getINSTANCE();

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		File home = new File("target/derby-cmd");
		home.mkdirs();
		System.setProperty("derby.system.home", home.getAbsolutePath());
		int port = freePort();
		derby = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port);
		derby.start(new PrintWriter(System.out));
		for (int i = 0;; i++) {
			try {
				derby.ping();
				break;
			} catch (Exception e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		System.setProperty("taldadex.cluster.metaDataRepositoryDB", "derby");
		System.setProperty("taldadex.node.hazelcast.client", "false");
		System.setProperty("taldadex.cluster.clusterName", "cmd-test");
		System.setProperty("taldadex.node.interface", "127.0.0.1");
		System.setProperty("taldadex.node.hazelcast.port", String.valueOf(freePort()));
		System.setProperty("taldadex.cluster.enable-tcpipClustering", "true");
		MetaDataDBOps.reset();
		String db = "cmdtest" + System.nanoTime();
		MetaDataDBOps.setDBDetails("127.0.0.1:" + port, db + ";create=true", "app", "app");
		BaseServer.setMetaDataDbProviderDetails();
		mdr.initialize();
		MetaInfo.Initializer startUp = new MetaInfo.Initializer();
		startUp.MetaDataRepositoryLocation = "127.0.0.1:" + port;
		startUp.MetaDataRepositoryDBname = db;
		startUp.MetaDataRepositoryUname = "app";
		startUp.MetaDataRepositoryPass = "app";
		HazelcastSingleton.get().getMap("#startUpMap").put(HazelcastSingleton.getClusterName(), startUp);
		MetaInfo.Role adminRole = new MetaInfo.Role();
		adminRole.construct(MetaInfo.GlobalNamespace, "admin");
		mdr.putMetaObject(adminRole, null);
		for (String name : new String[] { "admin", "alice" }) {
			MetaInfo.User user = new MetaInfo.User();
			user.construct(name, name + "Pw");
			user.setRoles(name.equals("admin") ? new ArrayList<>(Collections.singletonList(adminRole)) : new ArrayList<>());
			mdr.putMetaObject(user, null);
		}
		admin = new Context(WASecurityManager.get().authenticate("admin", "adminPw"));
		alice = new Context(WASecurityManager.get().authenticate("alice", "alicePw"));
	}

	@AfterAll
	static void stop() throws Exception {
		HazelcastSingleton.get().shutdown();
		MetaDataDBOps.reset();
		derby.shutdown();
	}

	private static List<Object> run(Context ctx, String text) throws Exception {
		List<Object> results = new ArrayList<>();
		Compiler.compile(text, ctx, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		return results;
	}

	private static MetaInfo.MetaObject get(EntityType type, String ns, String name) throws Exception {
		return mdr.getMetaObjectByName(type, ns, name, null, admin.getAuthToken());
	}

	@Test
	void createAndAlterObjects() throws Exception {
		run(admin, "CREATE NAMESPACE ns1;\n"
				+ "CREATE TYPE T1 (id String KEY, v Integer);\n"
				+ "CREATE STREAM S1 OF T1 GRACE PERIOD 5 SECOND ON v;\n"
				+ "CREATE OR REPLACE TYPE T1 (id String KEY, v Integer, w Double);\n"
				+ "CREATE ROLE r1; GRANT r1 TO USER alice;\n"
				+ "CREATE PROPERTYVARIABLE pv1 = 'secret';\n"
				+ "CREATE DG dg1 (s1, s2) MINIMUM SERVERS 1;\n"
				+ "CREATE GROUP g1;");
		MetaInfo.Type type = (MetaInfo.Type) get(EntityType.TYPE, "ns1", "T1");
		assertEquals(3, type.fields.size());
		assertEquals(Collections.singletonList("id"), type.keyFields);
		MetaInfo.Stream stream = (MetaInfo.Stream) get(EntityType.STREAM, "ns1", "S1");
		assertEquals(type.getUuid(), stream.dataType);
		assertEquals(5000000L, stream.gracePeriodInterval.value);
		MetaInfo.User user = (MetaInfo.User) get(EntityType.USER, "Global", "alice");
		assertEquals("r1", user.getRoles().get(0).getRoleName());
		MetaInfo.PropertyVariable pv = (MetaInfo.PropertyVariable) get(EntityType.PROPERTYVARIABLE, "ns1", "pv1");
		assertFalse("secret".equals(pv.getProperties().get("pv1")));
		assertEquals(Boolean.TRUE, pv.getProperties().get("pv1_encrypted"));
		assertEquals(1L, ((MetaInfo.DeploymentGroup) get(EntityType.DG, "Global", "dg1")).getMinimumRequiredServers());
		assertThrows(CompilationException.class, () -> run(admin, "CREATE TYPE T1 (a String);"));

		MetaInfo.Flow app = new MetaInfo.Flow();
		app.ctime = System.currentTimeMillis();
		app.uuid = new UUID(app.ctime);
		app.type = EntityType.APPLICATION;
		app.nsName = "ns1";
		app.name = "app1";
		mdr.putMetaObject(app, null);
		run(admin, "ALTER GROUP g1 ADD app1; CREATE EXCEPTIONSTORE FOR APPLICATION app1 TTL '7d';"
				+ " ALTER EXCEPTIONSTORE app1_ExceptionStore TTL '1d';");
		assertTrue(((MetaInfo.AppGroup) get(EntityType.GROUP, "ns1", "g1")).applications.contains(app.getUuid()));
		MetaInfo.WActionStore store = (MetaInfo.WActionStore) get(EntityType.WACTIONSTORE, "ns1", "app1_ExceptionStore");
		assertEquals("1d", store.getProperties().get("elasticsearch.time_to_live"));
		assertEquals("ns1.app1_ExceptionStore", ((MetaInfo.Flow) get(EntityType.APPLICATION, "ns1", "app1")).exceptionstoreName);
		run(admin, "DROP EXCEPTIONSTORE app1_ExceptionStore;");
		assertNull(get(EntityType.WACTIONSTORE, "ns1", "app1_ExceptionStore"));
		CompilationException e = assertThrows(CompilationException.class, () -> run(admin, "START APPLICATION app1;"));
		assertTrue(e.getMessage().contains("app manager"), e.getMessage());

		run(admin, "CREATE VAULT v1 USING TaldadexDefaultVault;\n"
				+ "WRITE INTO v1 (vaultKey: \"k1\", vaultValue: \"val1\", valueType: \"STRING\");");
		assertEquals(Collections.singletonList("val1"), run(admin, "READ FROM v1 (vaultKey: \"k1\");"));
		run(admin, "DELETE FROM v1 (vaultKey: \"k1\");");
		assertThrows(Exception.class, () -> run(admin, "READ FROM v1 (vaultKey: \"k1\");"));

		alice.useNamespace("ns1");
		assertThrows(SecurityException.class, () -> run(alice, "CREATE STREAM S2 OF T1;"));
		assertNull(get(EntityType.STREAM, "ns1", "S2"));
		assertNotNull(get(EntityType.STREAM, "ns1", "S1"));
	}
}
