/*
 * Runs statement text through the compiler against a test metadata repository and reads back the
 * stored MetaInfo objects to check what each statement created, changed, refused or dropped. start
 * builds the repository once, with a trial licence and two users: admin holds an admin role and
 * alice holds none. All tests share this state, so a namespace, licence or object made by one test
 * can still be seen by a test that runs later. run compiles as a given Context and collects each
 * statement's result, get looks objects up as admin, and put stores components directly when
 * statements only refer to them.
 */
package com.alrivo.runtime.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.errorhandling.ExternalRuntimeException;
import com.alrivo.exception.SecurityException;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.alert.api.SystemAlertsApi;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.stubs.HashiCorpVaultService;
import com.alrivo.uuid.UUID;

class CompilerStatementsTest {

	private static Context admin;
	private static Context alice;
	private static final MetadataRepository mdr = MetadataRepository.getINSTANCE();
	/**
	 * Kept in a field so licenceJarsAndTungstenRest can turn it off while another licence is
	 * tested and back on afterwards.
	 */
	private static final MetaInfo.LicenseInfo trial = new MetaInfo.LicenseInfo();

	@BeforeAll
	static void start() throws Exception {
		TestMdr.start("cmd-test");
		// The repository is initialized once the test store is running; the start-up record,
		// licence and users are only put after that.
		mdr.initialize();
		TestMdr.putStartUp(null);
		trial.construct("trial", LicenseManager.ProductTier.NONSEGMENTED, MetaInfo.GlobalNamespace, null, null, null, null, true);
		mdr.putMetaObject(trial, null);
		TestMdr.user("admin", TestMdr.role("admin"));
		TestMdr.user("alice");
		// Both contexts carry the tokens that authenticate returns; the passwords match those the
		// test users were created with.
		admin = new Context(WASecurityManager.get().authenticate("admin", "adminPw"));
		alice = new Context(WASecurityManager.get().authenticate("alice", "alicePw"));
	}

	@AfterAll
	static void stop() throws Exception {
		TestMdr.stop();
	}

	/**
	 * Results are collected in statement order, so callers can pick a statement's return value by
	 * index, e.g. get(0) for the first or subList(1, 2) for the second.
	 */
	private static List<Object> run(Context ctx, String text) throws Exception {
		List<Object> results = new ArrayList<>();
		Compiler.compile(text, ctx, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		return results;
	}

	private static MetaInfo.MetaObject get(EntityType type, String ns, String name) throws Exception {
		// Every lookup uses admin's token, so alice's permissions never limit what an assertion
		// sees; the tests read null as the object being absent or dropped.
		return mdr.getMetaObjectByName(type, ns, name, null, admin.getAuthToken());
	}

	@Test
	void createAndAlterObjects() throws Exception {
		// Only s1 is stored as a server, so of the two members named by CREATE DG only s1's uuid
		// ends up in the group, as checked below.
		MetaInfo.Server s1 = put(new MetaInfo.Server(), EntityType.SERVER, "Global", "s1");
		run(admin, "CREATE NAMESPACE ns1;\n"
				+ "CREATE TYPE T1 (id String KEY, v Integer);\n"
				+ "CREATE STREAM S1 OF T1 GRACE PERIOD 5 SECOND ON v;\n"
				+ "CREATE OR REPLACE TYPE T1 (id String KEY, v Integer, w Double);\n"
				+ "CREATE ROLE r1; GRANT r1 TO USER alice;\n"
				+ "CREATE PROPERTYVARIABLE pv1 = 'secret';\n"
				+ "CREATE DG dg1 (s1, s2) MINIMUM SERVERS 1;\n"
				+ "CREATE GROUP g1;");
		MetaInfo.Type type = (MetaInfo.Type) get(EntityType.TYPE, "ns1", "T1");
		// The replaced T1 has three fields (id, v, w), and its key list still holds only id.
		assertEquals(3, type.fields.size());
		assertEquals(Collections.singletonList("id"), type.keyFields);
		MetaInfo.Stream stream = (MetaInfo.Stream) get(EntityType.STREAM, "ns1", "S1");
		assertEquals(type.getUuid(), stream.dataType);
		// 5 SECOND is held as 5 × 1,000,000 = 5000000, the same scale as the alert interval
		// checked in a later test.
		assertEquals(5000000L, stream.gracePeriodInterval.value);
		MetaInfo.User user = (MetaInfo.User) get(EntityType.USER, "Global", "alice");
		assertEquals("r1", user.getRoles().get(0).getRoleName());
		MetaInfo.PropertyVariable pv = (MetaInfo.PropertyVariable) get(EntityType.PROPERTYVARIABLE, "ns1", "pv1");
		// The stored value is not the text given, and the flag beside it marks the value as
		// encrypted.
		assertFalse("secret".equals(pv.getProperties().get("pv1")));
		assertEquals(Boolean.TRUE, pv.getProperties().get("pv1_encrypted"));
		MetaInfo.DeploymentGroup dg1 = (MetaInfo.DeploymentGroup) get(EntityType.DG, "Global", "dg1");
		assertEquals(1L, dg1.getMinimumRequiredServers());
		assertEquals(Collections.singleton(s1.getUuid()), dg1.groupMembers.keySet());
		// Membership is recorded on both sides: the group lists the server's uuid and the server
		// lists the group's name.
		assertEquals(Collections.singleton("dg1"), ((MetaInfo.Server) mdr.getMetaObjectByUUID(s1.getUuid(), null)).getDeploymentGroups());
		// Without OR REPLACE, creating a type under an existing name is refused.
		assertThrows(CompilationException.class, () -> run(admin, "CREATE TYPE T1 (a String);"));

		MetaInfo.Flow app = app("ns1", "app1");
		// The ALTER runs after the CREATE in the same text, so the 1d checked below replaces the
		// 7d given at creation.
		run(admin, "ALTER GROUP g1 ADD app1; CREATE EXCEPTIONSTORE FOR APPLICATION app1 TTL '7d';"
				+ " ALTER EXCEPTIONSTORE app1_ExceptionStore TTL '1d';");
		assertTrue(((MetaInfo.AppGroup) get(EntityType.GROUP, "ns1", "g1")).applications.contains(app.getUuid()));
		MetaInfo.WActionStore store = (MetaInfo.WActionStore) get(EntityType.WACTIONSTORE, "ns1", "app1_ExceptionStore");
		assertEquals("1d", store.getProperties().get("elasticsearch.time_to_live"));
		// The application points to its exception store by namespace-qualified name.
		assertEquals("ns1.app1_ExceptionStore", ((MetaInfo.Flow) get(EntityType.APPLICATION, "ns1", "app1")).exceptionstoreName);
		run(admin, "DROP EXCEPTIONSTORE app1_ExceptionStore;");
		assertNull(get(EntityType.WACTIONSTORE, "ns1", "app1_ExceptionStore"));
		CompilationException e = assertThrows(CompilationException.class, () -> run(admin, "START APPLICATION app1;"));
		assertTrue(e.getMessage().contains("app manager"), e.getMessage());
		e = assertThrows(CompilationException.class, () -> run(admin, "DEPLOY APPLICATION app1 ON ALL IN dg1;"));
		assertTrue(e.getMessage().contains("app manager"), e.getMessage());
		// A null deployment plan shows the refused DEPLOY left nothing behind.
		assertNull(((MetaInfo.Flow) get(EntityType.APPLICATION, "ns1", "app1")).deploymentPlan);

		run(admin, "CREATE VAULT v1 USING TaldadexDefaultVault;\n"
				+ "WRITE INTO v1 (vaultKey: \"k1\", vaultValue: \"val1\", valueType: \"STRING\");");
		assertEquals(Collections.singletonList("val1"), run(admin, "READ FROM v1 (vaultKey: \"k1\");"));
		run(admin, "DELETE FROM v1 (vaultKey: \"k1\");");
		// Once the key is deleted, reading it again throws.
		assertThrows(Exception.class, () -> run(admin, "READ FROM v1 (vaultKey: \"k1\");"));

		run(admin, "CREATE STREAM S3 OF T1; CREATE ROUTER r1 INPUT FROM S1 s CASE ELSE ROUTE TO S3;");
		MetaInfo.Router router = (MetaInfo.Router) get(EntityType.ROUTER, "ns1", "r1");
		assertEquals(stream.getUuid(), router.inStream);
		// The router stores stream uuids, not names, for its input and for each forwarding rule.
		assertEquals(get(EntityType.STREAM, "ns1", "S3").getUuid(), router.forwardingRules.get(0).outStream);
		// The application's object sets are filled by hand, since app1 was stored directly, so
		// that EXPORT has a type and a router to write; LinkedHashSet keeps their order.
		app.getObjects().put(EntityType.TYPE, new java.util.LinkedHashSet<>(Collections.singleton(type.getUuid())));
		app.getObjects().put(EntityType.ROUTER, new java.util.LinkedHashSet<>(Collections.singleton(router.getUuid())));
		mdr.updateMetaObject(app, admin.getAuthToken());
		StringBuilder printed = new StringBuilder();
		Context console = new Context(admin.getAuthToken());
		console.setRenderer(printed::append);
		// EXPORT with TO writes the file and prints its path; EXPORT without TO prints the
		// statement text. Each command's output is followed by a SUCCESS line, as the expected
		// string below shows.
		new com.taldadex.commands.CommandLineProcessor(console).executeCommand("EXPORT ns1.app1 TO 'target/app1.tql'; EXPORT ns1.app1;");
		// In the exported text, streams are qualified with ns1 and the router's input alias s is
		// left out.
		String tql = "CREATE APPLICATION app1;\nCREATE TYPE T1 (id String KEY, v Integer, w Double);\n"
				+ "CREATE ROUTER r1 INPUT FROM ns1.S1 CASE ELSE ROUTE TO ns1.S3;\nEND APPLICATION app1;\n";
		assertEquals(tql, new String(java.nio.file.Files.readAllBytes(new File("target/app1.tql").toPath()), "UTF-8"));
		assertEquals("target/app1.tql\n-> SUCCESS\n" + tql + "\n-> SUCCESS\n", printed.toString());
		run(alice, "USE ns1;");
		// Alice has no grant yet, so she is refused; the refused statement stores nothing and
		// leaves S1 in place.
		assertThrows(SecurityException.class, () -> run(alice, "CREATE STREAM S2 OF T1;"));
		assertNull(get(EntityType.STREAM, "ns1", "S2"));
		assertNotNull(get(EntityType.STREAM, "ns1", "S1"));
		// The CREATE grant names S2 before that stream exists, and it is enough for alice to
		// create it next.
		run(admin, "GRANT CREATE, DROP ON stream ns1.S2 TO USER alice; GRANT READ ON type, stream ns1.* TO ROLE r1;");
		run(alice, "CREATE STREAM S2 OF T1;");
		assertNotNull(get(EntityType.STREAM, "ns1", "S2"));
		e = assertThrows(CompilationException.class, () -> run(admin, "DROP STREAM ns1.S1;"));
		// A stream used by a router cannot be dropped plainly; CASCADE on the next line drops the
		// router with it.
		assertTrue(e.getMessage().contains("used by ROUTER ns1.r1"), e.getMessage());
		run(admin, "DROP STREAM ns1.S1 CASCADE;");
		assertNull(get(EntityType.ROUTER, "ns1", "r1"));
		run(admin, "CREATE TYPE T4 (id String KEY); CREATE TYPE T5 (id String KEY); CREATE STREAM S4 OF T4;"
				+ " CREATE OR REPLACE STREAM S4 OF T5; DROP TYPE T4;");
		e = assertThrows(CompilationException.class, () -> run(admin, "DROP TYPE T5;"));
		assertTrue(e.getMessage().contains("used by STREAM ns1.S4"), e.getMessage());
	}

	private static MetaInfo.Flow app(String ns, String name) throws Exception {
		// Stores an empty Flow, which tests then fill or refer to as an application.
		return put(new MetaInfo.Flow(), EntityType.APPLICATION, ns, name);
	}

	/** Stores the object as it is, under that type and name, as components made elsewhere are. */
	private static <T extends MetaInfo.MetaObject> T put(T obj, EntityType type, String ns, String name) throws Exception {
		// The uuid is made from the same timestamp as ctime; the object is stored with a null
		// token, bypassing permission checks.
		obj.ctime = System.currentTimeMillis();
		obj.uuid = new UUID(obj.ctime);
		obj.type = type;
		obj.nsName = ns;
		obj.name = name;
		mdr.putMetaObject(obj, null);
		return obj;
	}

	@Test
	void alertsPropertySetsLimitsAppSettingsDropAndMdr() throws Exception {
		// Smart alerts are read back from the admin namespace, which is created here.
		run(admin, "CREATE NAMESPACE admin; CREATE NAMESPACE ns2;");
		MetaInfo.PropertySet pset = new MetaInfo.PropertySet();
		pset.properties.put("a", "1");
		put(pset, EntityType.PROPERTYSET, "ns2", "ps1");
		MetaInfo.ResourceLimit rl = new MetaInfo.ResourceLimit();
		// The limit starts at 5; after ALTER RESOURCE_LIMIT_POLICY SET it must read 9 and be
		// enabled.
		rl.construct("MAXAPPS", MetaInfo.GlobalNamespace, 5, false);
		mdr.putMetaObject(rl, null);
		app("ns2", "app2");
		run(admin, "CREATE SMARTALERT al1 ON 'ns2.app2' WITH (eventType: 'CPU_RATE', comparator: 'gt', alertValue: '90',"
				+ " alertType: 'web', interval: 2, message: 'busy');\n"
				+ "ALTER PROPERTYSET ps1 ADD (b: 2); ALTER PROPERTYSET ps1 UPDATE (a: '3'); ALTER PROPERTYSET ps1 REMOVE (b);\n"
				+ "ALTER RESOURCE_LIMIT_POLICY SET (MAXAPPS: 9);\n"
				+ "ALTER APPLICATION app2 ENABLE AUTORESUME MAXRETRIES 4 RETRYINTERVAL 30;\n"
				+ "SET LOAD HIGH FOR APPLICATION app2;");
		MetaInfo.SysAlertRule rule = (MetaInfo.SysAlertRule) get(EntityType.SYSALERTRULE, "admin", "al1");
		assertEquals(MetaInfo.SysAlertRule.COMPARATORTYPES.GT, rule.getComparator());
		// interval: 2 is stored as 2 × 1,000,000 = 2000000.
		assertEquals(2000000L, rule.getAlertInterval().value);
		Context api = new Context(admin.getAuthToken());
		api.setCaller(Context.Caller.API);
		// For an API caller, LIST OBJECTS returns a result that names al1; for admin's own context
		// the same command is also run.
		assertTrue(run(api, "LIST OBJECTS;").toString().contains("al1"));
		run(admin, "LIST OBJECTS;");
		// LIST ADDONS for an API caller is refused with com.alrivo.exception.CompilationException,
		// a different class from the compiler's own CompilationException imported above.
		assertThrows(com.alrivo.exception.CompilationException.class, () -> run(api, "LIST ADDONS;"));
		run(admin, "ALTER SMARTALERT al1 WITH '{\"alertValue\": \"80\"}';");
		assertEquals("80", ((MetaInfo.SysAlertRule) get(EntityType.SYSALERTRULE, "admin", "al1")).alertValue);
		run(admin, "DROP SMARTALERT al1;");
		assertNull(get(EntityType.SYSALERTRULE, "admin", "al1"));
		// ADD b, UPDATE a to '3', then REMOVE b leaves only a=3.
		assertEquals(Collections.singletonMap("a", "3"), ((MetaInfo.PropertySet) get(EntityType.PROPERTYSET, "ns2", "ps1")).properties);
		MetaInfo.ResourceLimit limit = (MetaInfo.ResourceLimit) get(EntityType.RESOURCELIMIT, "Global", "MAXAPPS");
		assertEquals(9L, limit.value);
		assertTrue(limit.enabled);
		MetaInfo.Flow app2 = (MetaInfo.Flow) get(EntityType.APPLICATION, "ns2", "app2");
		assertTrue(app2.enableAutoResume);
		assertEquals(4, app2.autoResumeRetryCount);
		assertEquals(MetaInfo.Flow.LoadLevel.HIGH, app2.loadLevel);
		// Removing a key that the set does not hold is refused.
		assertThrows(CompilationException.class, () -> run(admin, "ALTER PROPERTYSET ps1 REMOVE (zz);"));
		assertThrows(SecurityException.class, () -> run(alice, "ALTER RESOURCE_LIMIT_POLICY DISABLE ALL;"));

		run(admin, "CREATE TYPE T2 (id String); CREATE STREAM S3 OF T2; DROP STREAM S3;");
		assertNull(get(EntityType.STREAM, "ns2", "S3"));
		@SuppressWarnings("unchecked")
		java.util.Map<String, List<String>> diag = (java.util.Map<String, List<String>>) run(admin, "MDR DIAGNOSTIC;").get(0);
		// A dropped stream stays in the repository and is reported under "dropped" as
		// namespace.STREAM.name until MDR CLEAN purges it.
		assertTrue(diag.get("dropped").contains("ns2.STREAM.S3"), diag.toString());
		run(admin, "MDR CLEAN;");
		assertTrue(mdr.getMetaObjectsOfAnyDroppedStatusByEntityType(EntityType.STREAM, admin.getAuthToken()).stream()
				.noneMatch(o -> o.getName().equals("S3")));
		CompilationException e = assertThrows(CompilationException.class, () -> run(admin, "MDR CLEANUP;"));
		// An unknown command is refused with a message that names the line it came from.
		assertTrue(e.getMessage().contains("line 1"), e.getMessage());
		// This alert is created through the alerts API, not by a statement, and then altered by
		// statements.
		new SystemAlertsApi().createAlert("admin", "Src_Lag", ".*", null, "READ_LAG", "GT", "10", "WEB", null, 60.0, "lag",
				true, admin.getAuthToken());
		String lag = "ALTER SMARTALERT Src_Lag WITH '{\"alertValue\": \"95\", \"isEnabled\": false}';";
		// Alice is refused the change; admin may change the value and the enabled flag, but not
		// the metric, as the last assertion checks.
		assertThrows(SecurityException.class, () -> run(alice, lag));
		run(admin, lag);
		rule = (MetaInfo.SysAlertRule) get(EntityType.SYSALERTRULE, "admin", "Src_Lag");
		assertEquals("95", rule.alertValue);
		assertFalse(rule.isEnabled);
		CompilationException alterError = assertThrows(CompilationException.class,
				() -> run(admin, "ALTER SMARTALERT Src_Lag WITH '{\"metricName\": \"RATE\"}';"));
		assertTrue(alterError.getMessage().contains("can't be modified"), alterError.getMessage());
	}

	@Test
	void valuesOfOutsideVaults() throws Exception {
		// Starts a local vault stub; its real port is read back with getPort for each request and
		// vault definition.
		HashiCorpVaultService hashiCorp = new HashiCorpVaultService(0, "s.root", 0);
		try {
			// Writes the secret user=u1 under the path the vaults below point to, before any vault
			// reads it.
			java.net.http.HttpResponse<String> written = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
					.newBuilder(java.net.URI.create("http://127.0.0.1:" + hashiCorp.getPort() + "/v1/secret/data/app"))
					.header("X-Vault-Token", "s.root").POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"data\":{\"user\":\"u1\"}}"))
					.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
			assertEquals(200, written.statusCode(), written.body());
			String at = "ConnectionURL: 'http://127.0.0.1', Port: " + hashiCorp.getPort() + ", EngineName: 'secret', PathToSecret: 'app'";
			// Three vaults: the stub with the right token, the stub with another token, and a kind
			// that has no implementation.
			run(admin, "CREATE NAMESPACE ns4; CREATE VAULT hv USING HashiCorpVault (" + at + ", AccessToken: 's.root');"
					+ " CREATE VAULT wrong USING HashiCorpVault (" + at + ", AccessToken: 's.old');"
					+ " CREATE VAULT gv USING GoogleSecretManager (ProjectId: 'p1');");
			assertEquals(Collections.singletonList("u1"), run(admin, "READ FROM hv (vaultKey: 'user');"));
			ExternalRuntimeException missing = assertThrows(ExternalRuntimeException.class, () -> run(admin, "READ FROM hv (vaultKey: 'pw');"));
			assertTrue(missing.getMessage().contains("Key: pw not found."), missing.getMessage());
			ExternalRuntimeException refused = assertThrows(ExternalRuntimeException.class, () -> run(admin, "READ FROM wrong (vaultKey: 'user');"));
			assertTrue(refused.getMessage().contains("Authentication failed"), refused.getMessage());
			CompilationException noPlugIn = assertThrows(CompilationException.class, () -> run(admin, "READ FROM gv (vaultKey: 'user');"));
			assertTrue(noPlugIn.getMessage().contains("No implementation of GOOGLESECRETMANAGER"), noPlugIn.getMessage());
		} finally {
			// The stub is stopped even when an assertion fails.
			hashiCorp.stop();
		}
	}

	@Test
	void connectionProfilePipelineAndOpenProcessor() throws Exception {
		// CREATE CONNECTIONPROFILE returns the new profile's uuid as its result, so get(0) yields
		// it.
		UUID src = (UUID) run(admin, "CREATE CONNECTIONPROFILE Global.cp1 (type: 'Postgres', endpoint: 'db1', port: '5432',"
				+ " username: 'u', password: 'dbPw', jdbcConnectionUrl: 'jdbc:postgresql://db1/x');").get(0);
		UUID dst = (UUID) run(admin, "CREATE CONNECTIONPROFILE Global.cp2 (type: 'Postgres', endpoint: 'db2');").get(0);
		MetaInfo.ConnectionProfile cp = (MetaInfo.ConnectionProfile) get(EntityType.CONNECTIONPROFILE, "Global", "cp1");
		// The password is held only in encrypted form.
		assertNull(cp.password.plain);
		assertNotNull(cp.password.encrypted);
		run(admin, "CREATE DATAPIPELINE Global.dp1 (sourceConnectionId: '" + src.getUUIDString() + "', targetConnectionId: '"
				+ dst.getUUIDString() + "', pipelineMetaJson: '{\"tables\":[]}', description: 'd');");
		assertEquals(dst, ((MetaInfo.DataPipeline) get(EntityType.DATAPIPELINE, "Global", "dp1")).targetConnectionId);
		// A pipeline with no target connection is refused.
		assertThrows(CompilationException.class,
				() -> run(admin, "CREATE DATAPIPELINE Global.dp2 (sourceConnectionId: '" + src.getUUIDString() + "');"));

		// The template is stored directly, so USING MyOp resolves and its threshold property has
		// the Integer class.
		MetaInfo.PropertyDef threshold = new MetaInfo.PropertyDef();
		threshold.construct(true, Integer.class, null, null, null, null, null, null, 0);
		MetaInfo.PropertyTemplateInfo template = new MetaInfo.PropertyTemplateInfo();
		template.construct("MyOp", com.alrivo.anno.AdapterType.process, new java.util.HashMap<>(
				Collections.singletonMap("threshold", threshold)), null, null, "op.MyOp", false, false, "1.0.0", false);
		mdr.putMetaObject(template, null);
		run(admin, "CREATE NAMESPACE nsop; CREATE TYPE T (id String); CREATE STREAM In1 OF T; CREATE STREAM In2 OF T;"
				+ " CREATE STREAM Out1 OF T; CREATE OPEN PROCESSOR op1 USING MyOp (threshold: 5) INSERT INTO Out1 FROM In1 i, In2;");
		MetaInfo.OpenProcessor op = (MetaInfo.OpenProcessor) get(EntityType.OPENPROCESSOR, "nsop", "op1");
		assertEquals("op.MyOp", op.adapterClassName);
		// threshold: 5 is stored as an Integer, the class the template declares.
		assertEquals(5, op.properties.get("threshold"));
		// Both inputs are stored namespace-qualified and in the order given, without the alias i.
		assertEquals("[nsop.In1, nsop.In2]", op.dataSources.toString());
		assertEquals(get(EntityType.STREAM, "nsop", "Out1").getUuid(), op.outputStream);
		// The three forms are refused for a missing property, an unknown template and an input
		// named twice; none of them stores op2.
		for (String bad : new String[] { "USING MyOp INSERT INTO Out1 FROM In1", "USING NoOp (threshold: 1) INSERT INTO Out1 FROM In1",
				"USING MyOp (threshold: 1) INSERT INTO Out1 FROM In1, In1" }) {
			assertThrows(CompilationException.class, () -> run(admin, "CREATE OPEN PROCESSOR op2 " + bad + ";"), bad);
		}
		assertNull(get(EntityType.OPENPROCESSOR, "nsop", "op2"));

		CompilationException used = assertThrows(CompilationException.class, () -> run(admin, "DROP TYPE nsop.T;"));
		assertTrue(used.getMessage().contains("used by STREAM nsop.In1"), used.getMessage());
		Context api = new Context(admin.getAuthToken());
		api.setCaller(Context.Caller.API);
		// Makes a deployment group for the DESCRIBE command below.
		run(admin, "CREATE DG Global.dgop (s1);");
		String listed = run(api, "LIST CONNECTIONPROFILES; LIST DATAPIPELINES; DESCRIBE DEPLOYMENTGROUP dgop;").toString();
		// API results come back as JSON text, e.g. the pipeline listed as
		// {"datapipeline1":{"name":"Global.dp1"}}.
		assertTrue(listed.contains("Global.cp2") && listed.contains("{\"datapipeline1\":{\"name\":\"Global.dp1\"}}")
				&& listed.contains("\"id\":\"Global.DG.dgop\""), listed);
		used = assertThrows(CompilationException.class, () -> run(admin, "DROP CONNECTIONPROFILE Global.cp2;"));
		assertTrue(used.getMessage().contains("used by DATAPIPELINE Global.dp1"), used.getMessage());
		// The open processor is dropped first; the profile's CASCADE then drops dp1, and the
		// type's CASCADE drops T and every stream of it, including Out1.
		run(admin, "DROP OPEN PROCESSOR nsop.op1; DROP CONNECTIONPROFILE Global.cp2 CASCADE;"
				+ " DROP TYPE nsop.T CASCADE;");
		assertNull(get(EntityType.OPENPROCESSOR, "nsop", "op1"));
		assertNull(get(EntityType.DATAPIPELINE, "Global", "dp1"));
		assertNull(get(EntityType.CONNECTIONPROFILE, "Global", "cp2"));
		assertNull(get(EntityType.STREAM, "nsop", "Out1"));
		assertNull(get(EntityType.TYPE, "nsop", "T"));
	}

	private static void template(String name, com.alrivo.anno.AdapterType kind, String className, Class<?> type,
			String property) throws Exception {
		MetaInfo.PropertyDef def = new MetaInfo.PropertyDef();
		def.construct(true, type, null, null, null, null, null, null, 0);
		MetaInfo.PropertyTemplateInfo template = new MetaInfo.PropertyTemplateInfo();
		template.construct(name, kind, new java.util.LinkedHashMap<>(Collections.singletonMap(property, def)), null, null,
				className, false, false, "0.0.0", false);
		mdr.putMetaObject(template, null);
	}

	/** An application made of statements holds what was created before its END; EXPORT makes it again. */
	@Test
	void applicationsFlowsSourcesAndTargets() throws Exception {
		template("TSrc", com.alrivo.anno.AdapterType.source, "x.TSrc", String.class, "records");
		template("TOut", com.alrivo.anno.AdapterType.target, "x.TOut", String.class, "file");
		// The text is written exactly as EXPORT writes it, so the file can be compared to it; ''
		// inside a quoted value stands for a single quote.
		String tql = "CREATE APPLICATION app5 RECOVERY 5 SECOND INTERVAL;\nCREATE TYPE T5 (id String);\n"
				+ "CREATE STREAM S5 OF nsa.T5;\nCREATE SOURCE src5 USING TSrc (records: 'a,1') OUTPUT TO nsa.S5;\n"
				+ "CREATE FLOW f5;\nCREATE TARGET out5 USING TOut (file: '/tmp/o''ut') INPUT FROM nsa.S5;\nEND FLOW f5;\n"
				+ "END APPLICATION app5;\n";
		run(admin, "CREATE NAMESPACE nsa; " + tql);
		MetaInfo.Flow app = (MetaInfo.Flow) get(EntityType.APPLICATION, "nsa", "app5");
		MetaInfo.Flow flow = (MetaInfo.Flow) get(EntityType.FLOW, "nsa", "f5");
		MetaInfo.Source src = (MetaInfo.Source) get(EntityType.SOURCE, "nsa", "src5");
		MetaInfo.Target out = (MetaInfo.Target) get(EntityType.TARGET, "nsa", "out5");
		assertEquals(5L, app.recoveryPeriod);
		// The application lists object types in creation order; the target, made inside FLOW f5,
		// belongs to the flow and not to this list.
		assertEquals(List.of(EntityType.TYPE, EntityType.STREAM, EntityType.SOURCE, EntityType.FLOW),
				new ArrayList<>(app.getObjectTypes()));
		assertEquals(Collections.singleton(out.getUuid()), flow.getAllObjects());
		assertEquals("x.TSrc", src.adapterClassName);
		assertEquals("a,1", src.properties.get("records"));
		// The stream records both its source and its target as objects that depend on it.
		assertTrue(get(EntityType.STREAM, "nsa", "S5").getReverseIndexObjectDependencies()
				.containsAll(List.of(src.getUuid(), out.getUuid())));
		// The export is taken before the cascading drop, and running it again builds the same
		// objects.
		run(admin, "EXPORT app5 TO 'target/app5.tql'; DROP APPLICATION app5 CASCADE;");
		assertNull(get(EntityType.TARGET, "nsa", "out5"));
		String exported = new String(java.nio.file.Files.readAllBytes(new File("target/app5.tql").toPath()), "UTF-8");
		assertEquals(tql, exported);
		run(admin, exported);
		assertNotNull(get(EntityType.TARGET, "nsa", "out5"));
		template("TPw", com.alrivo.anno.AdapterType.target, "x.TPw", com.alrivo.security.Password.class, "password");
		// With PASSPHRASE the exported passwords are not written in plain text; a context set to
		// the same passphrase reads them back, as the assertions below check.
		run(admin, "CREATE APPLICATION app8; CREATE TARGET out8 USING TPw (password: 'pw8') INPUT FROM S5;"
				+ " CREATE EXTERNAL CACHE c8 (AdapterName: 'DatabaseReader', Password: 'cachePw8') OF T5; END APPLICATION app8;"
				+ " EXPORT app8 TO 'target/app8.tql' PASSPHRASE 'pp8'; DROP APPLICATION app8 CASCADE;");
		Context api = new Context(admin.getAuthToken());
		api.setPassPhrase("pp8");
		String app8 = new String(java.nio.file.Files.readAllBytes(new File("target/app8.tql").toPath()), "UTF-8");
		assertFalse(app8.contains("cachePw8"), app8);
		run(api, "USE nsa; " + app8);
		assertEquals("pw8", ((com.alrivo.security.Password) ((MetaInfo.Target) get(EntityType.TARGET, "nsa", "out8"))
				.properties.get("password")).getPlain());
		assertEquals("cachePw8", ((com.alrivo.security.Password) ((MetaInfo.ExternalCache) get(EntityType.EXTERNALCACHE, "nsa", "c8"))
				.external_properties.get("Password")).getPlain());

		// The cases run in order: the first leaves a6 open, which makes the second fail, and the
		// later cases run while a6 is still open.
		String[][] refused = { { "CREATE APPLICATION a6; CREATE APPLICATION a7;", "APPLICATION nsa.a6 has no END APPLICATION a6" },
				{ "END APPLICATION a7;", "No APPLICATION a7 is open: the open one is nsa.a6" },
				{ "CREATE SOURCE s6 USING NoSuch (records: 'x') OUTPUT TO S5;", "No source adapter loaded under the name: NoSuch" },
				{ "CREATE SOURCE s6 USING TOut (file: 'x') OUTPUT TO S5;", "No source adapter loaded under the name: TOut" },
				{ "CREATE SOURCE s6 USING TSrc (records: 'x') OUTPUT TO NoStream;", "STREAM does not exist: NoStream" },
				{ "CREATE TARGET t6 USING TOut INPUT FROM S5;", "Adapter TOut needs the property: file" } };
		for (String[] r : refused) {
			CompilationException e = assertThrows(CompilationException.class, () -> run(admin, r[0]), r[0]);
			assertEquals(r[1], e.getMessage());
		}
		assertNull(get(EntityType.SOURCE, "nsa", "s6"));
		run(admin, "END APPLICATION a6;");
		// a6 closes with no objects, so none of the refused statements added anything to it.
		assertTrue(((MetaInfo.Flow) get(EntityType.APPLICATION, "nsa", "a6")).getAllObjects().isEmpty());
	}

	@Test
	void showLineage() throws Exception {
		// The flag is switched on for this test and set back to false at its end.
		System.setProperty("taldadex.cluster.trackOracleLineageMetadata", "true");
		MetaInfo.PropertyTemplateInfo oracle = new MetaInfo.PropertyTemplateInfo();
		oracle.construct("OracleReader", com.alrivo.anno.AdapterType.source, new java.util.HashMap<>(), null, null,
				"x.OracleReader", false, false, "1.0.0", false);
		mdr.putMetaObject(oracle, null);
		run(admin, "CREATE NAMESPACE nsl;");
		MetaInfo.Source src = new MetaInfo.Source();
		src.adapterClassName = "x.OracleReader";
		put(src, EntityType.SOURCE, "nsl", "ora");
		// Three records: log1 to log3, each i × 86400000 ms, i.e. i days; log2 is processing and
		// the others completed; first change numbers 1001 to 1003.
		for (int i = 1; i <= 3; i++) {
			com.alrivo.metaRepository.OracleLineageMetadataRepository.getInstance().putOracleLineageMetadataExtension(null,
					new com.alrivo.runtime.fileMetaExtension.OracleLineageMetadata("nsl.ora", src.uuid, "d1", "/redo", "log" + i,
							i * 86400000L, i == 2 ? "processing" : "completed", 10 * i, 1L, 2L, i, 1, "100" + i, "200" + i));
		}
		Context api = new Context(admin.getAuthToken());
		api.setCaller(Context.Caller.API);
		org.codehaus.jettison.json.JSONArray lineage = ((org.codehaus.jettison.json.JSONObject) run(api,
				"SHOW nsl.ora LINEAGE LIMIT 5 -status 'COMPLETED' DESC;").get(0)).getJSONArray("lineage");
		assertEquals(2, lineage.length());
		assertEquals("log3", lineage.getJSONObject(0).getString("fileName"));
		assertEquals("1001", lineage.getJSONObject(1).getString("firstChangeNumber"));
		StringBuilder printed = new StringBuilder();
		Context console = new Context(admin.getAuthToken());
		console.setRenderer(printed::append);
		// Without DESC, LIMIT 1 renders log1 as a table row with its first and next change
		// numbers.
		run(console, "SHOW nsl.ora LINEAGE LIMIT 1;");
		assertTrue(printed.toString().matches("(?s).*\\| log1 +\\| completed +\\| /redo .* 1001 \\| +2001 \\|.*"), printed.toString());
		System.setProperty("taldadex.cluster.trackOracleLineageMetadata", "false");
	}

	@Test
	void licenceJarsAndTungstenRest() throws Exception {
		// The trial is switched off so that the STANDARD licence stored next governs the checks;
		// both are switched back before the jar checks.
		trial.setCurrentLicense(false);
		mdr.updateMetaObject(trial, null);
		MetaInfo.LicenseInfo licence = new MetaInfo.LicenseInfo();
		licence.construct("key1", com.alrivo.license.LicenseManager.ProductTier.STANDARD, MetaInfo.GlobalNamespace,
				new ArrayList<>(), Collections.singletonList("WINDOWS"), Collections.singletonList("RESTAPIFUNCTIONS"),
				new ArrayList<>(), true);
		mdr.putMetaObject(licence, null);
		run(admin, "ALTER LICENSE ENABLE windows;");
		assertTrue(((MetaInfo.LicenseInfo) get(EntityType.LICENSE, "Global", "key1")).getAddOnEnabledFeatureList().contains("WINDOWS"));
		// Enabling a feature that is already enabled is refused.
		assertThrows(CompilationException.class, () -> run(admin, "ALTER LICENSE ENABLE windows;"));
		run(admin, "CREATE NAMESPACE nsr; CREATE TYPE T (a String); CREATE STREAM S OF T;");
		com.alrivo.exception.CompilationException refused = assertThrows(com.alrivo.exception.CompilationException.class,
				() -> run(admin, "CREATE ROUTER r INPUT FROM S s CASE ELSE ROUTE TO S;"));
		// The STANDARD licence lists no router feature, so CREATE ROUTER is refused with this
		// exact message.
		assertEquals("You are not licensed to use the ROUTER_COMP feature. Please enable this feature first.", refused.getMessage());
		licence = (MetaInfo.LicenseInfo) get(EntityType.LICENSE, "Global", "key1");
		licence.setCurrentLicense(false);
		mdr.updateMetaObject(licence, null);
		trial.setCurrentLicense(true);
		mdr.updateMetaObject(trial, null);

		File jar = new File("target/cmd-udf.jar");
		// Builds a jar holding one empty class, udf.Fn, with javassist.
		try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar))) {
			out.putNextEntry(new java.util.jar.JarEntry("udf/Fn.class"));
			out.write(javassist.ClassPool.getDefault().makeClass("udf.Fn").toBytecode());
		}
		assertEquals(Collections.singletonList("nsj.cmd-udf.jar"),
				run(admin, "CREATE NAMESPACE nsj; LOAD JAR '" + jar.getPath() + "';").subList(1, 2));
		assertThrows(CompilationException.class, () -> run(admin, "LOAD JAR '" + jar.getPath() + "';"));
		assertEquals(jar.length(), com.alrivo.metaRepository.UserJarsRepository.getInstance().queryUserDefinedJarsByName(
				"nsj.cmd-udf.jar", com.alrivo.runtime.components.JarType.UDF, admin.getAuthToken()).getFileContent().length);
		Class<?> fn = com.alrivo.classloading.WALoader.get().loadClass("udf.Fn");
		run(admin, "UNLOAD JAR 'cmd-udf.jar';");
		assertNull(com.alrivo.metaRepository.UserJarsRepository.getInstance().queryUserDefinedJarsByName("nsj.cmd-udf.jar",
				com.alrivo.runtime.components.JarType.UDF, admin.getAuthToken()));
		assertThrows(ClassNotFoundException.class, () -> com.alrivo.classloading.WALoader.get().loadClass("udf.Fn"));
		run(admin, "LOAD JAR '" + jar.getPath() + "';");
		// After UNLOAD and a new LOAD, the loader gives a different Class object for the same
		// name.
		assertFalse(fn == com.alrivo.classloading.WALoader.get().loadClass("udf.Fn"));

		int httpPort = TestMdr.freePort();
		// The web server listens on a free port with HTTPS turned off, and licence keys are set
		// before it starts.
		System.setProperty("taldadex.node.httpPort", String.valueOf(httpPort));
		System.setProperty("taldadex.cluster.https.enabled", "false");
		com.alrivo.license.LicenseManager manager = com.alrivo.license.LicenseManager.get();
		String productKey = manager.createProductKey("Acme", "cmd", System.currentTimeMillis());
		manager.setProductKey("cmd", productKey);
		manager.setLicenseKey(manager.createTrialLicenseKey("cmd", productKey, null));
		com.alrivo.web.WebServer web = new com.alrivo.web.WebServer();
		web.start();
		try {
			// Posts seven statements as plain text with admin's token; the reply is a JSON array
			// with one result per statement.
			java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(
					java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + httpPort + "/api/v2/tungsten"))
							.header("Content-Type", "text/plain")
							.header("Authorization", "Token " + admin.getAuthToken().getUUIDString())
							.POST(java.net.http.HttpRequest.BodyPublishers.ofString("CREATE NAMESPACE ns3; CREATE TYPE ns3.T3 (a String); LIST TYPES;"
									+ " DESCRIBE ns3.NoSuch; MON ns3.NoSuch; CREATE VAULT ns3.v3 USING TaldadexDefaultVault;"
									+ " CREATE EXTERNAL CACHE ns3.c3 (AdapterName: 'DatabaseReader', Password: 'cachePw3') OF ns3.T3;"))
							.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode(), response.body());
			org.json.JSONArray results = new org.json.JSONArray(response.body());
			assertEquals(7, results.length(), response.body());
			assertEquals("Success", results.getJSONObject(1).getString("executionStatus"), response.body());
			assertTrue(results.getJSONObject(2).toString().contains("ns3.T3"), response.body());
			// Index 3 is DESCRIBE of a missing object (404), and index 4 is MON of it (Failure).
			assertEquals(404, results.getJSONObject(3).getInt("responseCode"), response.body());
			assertEquals("Failure", results.getJSONObject(4).getString("executionStatus"), response.body());
			assertEquals("CREATE VAULT ns3.v3 USING TaldadexDefaultVault", results.getJSONObject(5).getString("command"));
			assertNotNull(get(EntityType.VAULT, "ns3", "v3"));
			assertEquals("Success", results.getJSONObject(6).getString("executionStatus"), response.body());
			// The echoed command drops the trailing semicolon and masks the password value.
			assertFalse(results.getJSONObject(6).getString("command").contains("cachePw3"), response.body());
			assertEquals("CREATE EXTERNAL CACHE ns3.c3 (AdapterName: 'DatabaseReader', Password:**********) OF ns3.T3",
					results.getJSONObject(6).getString("command"));
			assertNotNull(get(EntityType.TYPE, "ns3", "T3"));
			assertNotNull(get(EntityType.NAMESPACE, "Global", "ns3"));
		} finally {
			// The web server is stopped even when an assertion fails.
			web.stop();
		}
	}
}
