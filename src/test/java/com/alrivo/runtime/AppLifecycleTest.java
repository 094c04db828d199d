/*
 * Application lifecycle tests against a server started in this process for the class. admin is
 * authenticated once, and run compiles statements through it. startServer also creates namespace
 * lc and a deployment group dg2 that needs two servers and names a server that does not exist,
 * which refusedActions depends on. Helper app stores a bare application in lc straight into the
 * repository, status reads its status through FlowUtil, await polls a condition, and id looks
 * objects up by name in lc. All tests share the server and the lc namespace, so each one uses its
 * own object names.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.analytics.genetic.GeneticAlgorithm;
import com.alrivo.analytics.genetic.population.Individual;
import com.alrivo.analytics.utilities.tuples.Pair;
import com.alrivo.anno.AdapterType;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.event.Event;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.proc.BaseProcess;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.openprocessor.TaldadexOpenProcessor;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.security.WASecurityManager;
import com.alrivo.tungsten.Tungsten;
import com.alrivo.utility.MonitorReportUtility;
import com.alrivo.uuid.UUID;

/**
 * Application lifecycle through the compiler and the app manager of a server started in this
 * process.
 */
class AppLifecycleTest {

	private static Server server;
	private static Context admin;

	@BeforeAll
	static void startServer() throws Exception {
		// The admin password given here is the one every later login uses, including the separate
		// console JVM and the genetic search.
		server = TestServer.start("app", "appPw1");
		admin = new Context(WASecurityManager.get().authenticate("admin", "appPw1"));
		// dg2 needs two servers, and its only member names a server that does not exist, so
		// deploying to it is refused.
		run("CREATE NAMESPACE lc; CREATE DG dg2 (nosuchserver) MINIMUM SERVERS 2;");
	}

	@AfterAll
	static void stopServer() throws Exception {
		TestServer.stop(server);
	}

	/**
	 * Compiles each statement in text with admin and returns the results in statement order. A
	 * failing statement propagates as a CompilationException.
	 */
	private static List<Object> run(String text) throws Exception {
		List<Object> results = new ArrayList<>();
		Compiler.compile(text, admin, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		return results;
	}

	/**
	 * Stores an application with no components in lc, its uuid built from its creation time,
	 * without going through the compiler.
	 */
	private static UUID app(String name) throws Exception {
		MetaInfo.Flow flow = new MetaInfo.Flow();
		flow.ctime = System.currentTimeMillis();
		flow.uuid = new UUID(flow.ctime);
		flow.type = EntityType.APPLICATION;
		flow.nsName = "lc";
		flow.name = name;
		MetadataRepository.getINSTANCE().putMetaObject(flow, admin.getAuthToken());
		return flow.uuid;
	}

	private static Status status(UUID appId) throws Exception {
		return FlowUtil.getCurrentStatus(appId).getStatus();
	}

	/**
	 * Polls every 100 ms, up to 600 times (about 60 seconds), then checks once more so that a
	 * timeout fails with what as its message.
	 */
	private static void await(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.call(), what);
	}

	/**
	 * Returns null while no object of that type and name exists in lc.
	 */
	private static UUID id(EntityType type, String name) throws Exception {
		MetaInfo.MetaObject obj = MetadataRepository.getINSTANCE().getMetaObjectByName(type, "lc", name, null,
				admin.getAuthToken());
		return obj == null ? null : obj.uuid;
	}

	/** The example adapters of examples/ in a jar, built as the README builds it. */
	private static File exampleJar() throws Exception {
		File classes = Files.createTempDirectory("examples").toFile();
		// Compiles every file under examples/example, against the test class path, into a
		// temporary directory.
		List<String> args = new ArrayList<>(List.of("-nowarn", "-d", classes.getPath(), "-cp",
				System.getProperty("java.class.path")));
		for (File source : new File("examples/example").listFiles()) {
			args.add(source.getPath());
		}
		// javac returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		File jar = new File(classes, "examples.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Adds each compiled class under example/ in the jar.
			for (File c : new File(classes, "example").listFiles()) {
				out.putNextEntry(new JarEntry("example/" + c.getName()));
				out.write(Files.readAllBytes(c.toPath()));
			}
			// Copies the META-INF/services file for BaseProcess, which lets ServiceLoader find the
			// adapters in the jar.
			String services = "META-INF/services/com.alrivo.proc.BaseProcess";
			out.putNextEntry(new JarEntry(services));
			out.write(Files.readAllBytes(new File("examples", services).toPath()));
		}
		return jar;
	}

	/**
	 * Registers a property template with no properties, so statements can name the adapter class
	 * by that template name.
	 */
	private static void template(String name, AdapterType kind, Class<?> adapter) throws Exception {
		MetaInfo.PropertyTemplateInfo template = new MetaInfo.PropertyTemplateInfo();
		template.construct(name, kind, new LinkedHashMap<>(), null, null, adapter.getName(), false, false, "0.0.0", false);
		MetadataRepository.getINSTANCE().putMetaObject(template, admin.getAuthToken());
	}

	/** Names each row after the product that its id looks up in the cache it enriches from. */
	public static class Namer extends TaldadexOpenProcessor {
		@Override
		public void run() throws Exception {
			// For each added event, builds a new row of the same class by reflection. id becomes
			// the event's id, a slash, and the looked-up product's name, and qty is copied.
			// Example: id o2, product Ink and qty 12 give o2/Ink,12.
			for (WAEvent ev : getAdded()) {
				Class<?> c = ev.data.getClass();
				Object row = c.getConstructor().newInstance();
				// Looks up the event's id in the first enrichment source and takes the first match
				// found.
				Object product = lookupKey(0, c.getField("id").get(ev.data)).iterator().next().data;
				c.getField("id").set(row, c.getField("id").get(ev.data) + "/" + product.getClass().getField("name").get(product));
				c.getField("qty").set(row, c.getField("qty").get(ev.data));
				send(row);
			}
		}

		@Override
		public java.util.Map getAggVec() {
			return null;
		}

		@Override
		public void setAggVec(java.util.Map aggVec) {
		}
	}

	/**
	 * The console in its own JVM loads the example adapters and makes an application of statements
	 * with a router, an external cache and an open processor that enriches from it, which it
	 * deploys, starts, quiesces (checkpointed with the cache), starts again, stops and undeploys.
	 */
	@Test
	void consoleInItsOwnJvmMakesAndRunsAnApplication() throws Exception {
		// Registering Namer lets "USING Namer" in the console's statements resolve.
		template("Namer", AdapterType.process, Namer.class);
		File rows = File.createTempFile("rows", ".txt");
		// Reads the cluster's start-up settings to find the repository's Derby network server,
		// then creates a database there whose name includes nanoTime so that runs do not collide.
		MetaInfo.Initializer startUp = (MetaInfo.Initializer) HazelcastSingleton.get().getMap("#startUpMap")
				.get(HazelcastSingleton.getClusterName());
		String db = "jdbc:derby://" + startUp.MetaDataRepositoryLocation + "/lcshop" + System.nanoTime() + ";create=true";
		try (Connection c = DriverManager.getConnection(db, "app", "app"); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE PRODUCTS (ID VARCHAR(10) PRIMARY KEY, NAME VARCHAR(40))");
			// Only o2 has a product row, and only o2 gets past the router.
			st.execute("INSERT INTO PRODUCTS VALUES ('o2', 'Ink')");
		}
		// Runs the console main class in a separate JVM with the same class path and platform
		// home, logged in as admin. stderr is merged into stdout.
		Process console = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dcom.alrivo.platform.home=" + System.getProperty("com.alrivo.platform.home"),
				Tungsten.class.getName(), "--user", "admin", "--password", "appPw1").redirectErrorStream(true).start();
		StringBuffer printed = new StringBuffer();
		// Reads console output on its own thread so the pipe cannot fill and block the console.
		// StringBuffer is used because the test thread reads it at the same time.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(console.getInputStream(),
				StandardCharsets.UTF_8)).lines().forEach(l -> printed.append(l).append('\n')));
		reader.start();
		// autoflush makes each println reach the console at once.
		try (PrintWriter in = new PrintWriter(new OutputStreamWriter(console.getOutputStream(), StandardCharsets.UTF_8), true)) {
			// Src emits o1 with qty 5 and o2 with qty 12. The router sends only qty above 10 to
			// Big, so only o2 reaches Look, which enriches it from PRODUCTS and writes it to rows.
			in.println("USE lc; LOAD OPEN PROCESSOR JAR '" + exampleJar() + "';\n"
					+ "CREATE APPLICATION shop RECOVERY 1 SECOND INTERVAL; CREATE TYPE Product (id String KEY, name String);\n"
					+ "CREATE STREAM Orders OF Global.Item; CREATE STREAM Big OF Global.Item; CREATE STREAM Named OF Global.Item;\n"
					+ "CREATE SOURCE Src USING RowSource (records: 'o1,5;o2,12', delayMs: 20) OUTPUT TO Orders;\n"
					+ "CREATE ROUTER Split INPUT FROM Orders CASE WHEN qty > 10 THEN ROUTE TO Big;\n"
					+ "CREATE EXTERNAL CACHE Products (AdapterName: 'DatabaseReader', ConnectionURL: '" + db
					+ "', Username: 'app', Password: 'app', Table: 'PRODUCTS', Columns: 'ID,NAME', KeyToMap: 'ID') OF Product;\n"
					+ "CREATE OPEN PROCESSOR Look USING Namer INSERT INTO Named FROM Big ENRICH WITH Products;\n"
					+ "CREATE TARGET Out USING RowWriter (file: '" + rows + "') INPUT FROM Named;\n"
					+ "END APPLICATION shop; DEPLOY APPLICATION shop; START APPLICATION shop;");
			// The application exists only after the console has run its CREATE statements, so id
			// is checked for null before status is read.
			await("started: " + printed, () -> id(EntityType.APPLICATION, "shop") != null
					&& status(id(EntityType.APPLICATION, "shop")) == Status.RUNNING);
			UUID app = id(EntityType.APPLICATION, "shop");
			UUID big = id(EntityType.STREAM, "Big");
			// More than two lines in the file, when only o2 passes the router, means the records
			// were written more than once. The last check reduces them to distinct lines.
			await("rows written and the stream's rate monitored", () -> {
				Map<String, Object> mon = MonitorReportUtility.getEntitySummary(big, new String[0], new HashMap<>());
				return Files.readAllLines(rows.toPath()).size() > 2 && mon != null && mon.get("rate") instanceof Number
						&& ((Number) mon.get("rate")).floatValue() > 0;
			});
			// MON and DESCRIBE print the lines the final assertions look for.
			in.println("MON lc.shop; DESCRIBE Src; QUIESCE APPLICATION shop;");
			await("quiesced: " + printed, () -> status(app) == Status.QUIESCED);
			in.println("START APPLICATION shop; STOP APPLICATION shop; UNDEPLOY APPLICATION shop; QUIT;");
			// QUIT ends the console. Status CREATED afterwards shows the undeploy went through.
			assertTrue(console.waitFor(120, TimeUnit.SECONDS));
			// join makes sure all output has been read before it is checked.
			reader.join();
			assertEquals(Status.CREATED, status(app));
		} finally {
			// Kills the console if it is still running, for example after a wait that timed out.
			console.destroy();
		}
		String out = printed.toString();
		System.out.print(out);
		// lc.Src AT RowPosition is the restart position DESCRIBE prints for the source.
		assertTrue(!out.contains("FAILURE") && out.contains("lc.Big ") && out.contains("lc.Products ") && out.contains("lc.Look ")
				&& out.contains("lc.Src AT RowPosition"), out);
		assertEquals(List.of("o2/Ink,12"), Files.readAllLines(rows.toPath()).stream().distinct().collect(java.util.stream.Collectors.toList()));
	}

	/** Sends nothing and fails once, a moment after it starts. */
	public static class FailingSource extends BaseProcess {
		/**
		 * Static and shared by every instance, so the source fails once until the test resets it.
		 */
		static final AtomicBoolean failed = new AtomicBoolean();

		@Override
		public void receiveImpl(int channel, Event event) throws Exception {
			Thread.sleep(300);
			// compareAndSet lets exactly one call throw, even if several threads call at once.
			if (failed.compareAndSet(false, true)) {
				throw new IllegalStateException("failing once");
			}
		}
	}

	@Test
	void aFailingSourceCrashesItsApplicationAndResumeOrAutoResumeBringsItBack() throws Exception {
		template("FailingOnce", AdapterType.source, FailingSource.class);
		run("CREATE APPLICATION lc.f; CREATE TYPE lc.FT (id String); CREATE STREAM lc.FS OF lc.FT;"
				+ " CREATE SOURCE lc.fs USING FailingOnce OUTPUT TO lc.FS; END APPLICATION lc.f;"
				+ " DEPLOY APPLICATION lc.f; START APPLICATION lc.f;");
		UUID f = id(EntityType.APPLICATION, "f");
		// The single throw crashes the application.
		await("crashed", () -> status(f) == Status.CRASH);
		run("RESUME APPLICATION lc.f;");
		// Checked with no wait, so RESUME must have the application running by the time the
		// statement returns.
		assertEquals(Status.RUNNING, status(f));
		// Auto-resume is enabled with one retry and a retry interval of 1.
		run("STOP APPLICATION lc.f; ALTER APPLICATION lc.f ENABLE AUTORESUME MAXRETRIES 1 RETRYINTERVAL 1;");
		// Clearing the flag makes the source throw once more after the next start.
		FailingSource.failed.set(false);
		run("START APPLICATION lc.f;");
		await("crashed again", () -> status(f) == Status.CRASH);
		// No statement is sent, so auto-resume has to restart the application on its own.
		await("resumed by itself", () -> status(f) == Status.RUNNING);
		run("STOP APPLICATION lc.f; UNDEPLOY APPLICATION lc.f;");
	}

	/** Scores the candidate that reaches it: the nearer its value to 3, the better. */
	public static class Distance extends BaseProcess {
		@Override
		public void receiveImpl(int channel, Event event) throws Exception {
			// Scores the event's first field by minus its distance from 3. Examples: 3 scores 0,
			// and 2.5 or 3.5 score -0.5.
			double x = ((Number) ((com.alrivo.proc.events.WAEvent) event).data[0]).doubleValue();
			GeneticAlgorithm.REGISTER(-Math.abs(x - 3));
		}
	}

	@Test
	void geneticSearchScoresItsCandidatesOnARunningStream() throws Exception {
		template("Distance", AdapterType.target, Distance.class);
		// GX is created inside the application and dropped before deploy, so the application
		// deploys without it.
		run("CREATE APPLICATION lc.g; CREATE TYPE lc.GT (x Double); CREATE STREAM lc.GS OF lc.GT;"
				+ " CREATE TARGET lc.gt USING Distance INPUT FROM lc.GS; CREATE STREAM lc.GX OF lc.GT; END APPLICATION lc.g;"
				+ " DROP STREAM lc.GX; DEPLOY APPLICATION lc.g; START APPLICATION lc.g;");
		// Searches stream GS with 20 and 8 as passed, over one real parameter between 0 and 10,
		// logging in as admin.
		Pair<Individual, Double> best = GeneticAlgorithm.RUN_GENETIC("admin", "appPw1", "lc", "GS", 20, 8,
				GeneticAlgorithm.REAL_PARAMETER(0, 10));
		// A best score above -0.5 means a value within 0.5 of 3 was found.
		assertTrue(best.second > -0.5, best.first + " " + best.second);
		run("STOP APPLICATION lc.g; UNDEPLOY APPLICATION lc.g;");
	}

	@Test
	void deployStartStopUndeploy() throws Exception {
		UUID a = app("a");
		assertEquals(Status.CREATED, status(a));
		String[][] steps = { { "DEPLOY", "DEPLOYED" }, { "START", "RUNNING" }, { "STOP", "STOPPED" },
				{ "UNDEPLOY", "CREATED" } };
		for (String[] step : steps) {
			// DEPLOY places the application on one server of the default group, and the other
			// steps need no target.
			run(step[0] + " APPLICATION lc.a" + (step[0].equals("DEPLOY") ? " ON ONE IN default;" : ";"));
			assertEquals(Status.valueOf(step[1]), status(a), step[0]);
			// The flow is open on the server after every step except UNDEPLOY.
			assertEquals(!step[0].equals("UNDEPLOY"), BaseServer.getBaseServer().getOpenObject(a) instanceof Flow, step[0]);
		}
	}

	/** The console, on piped input, against this server: lifecycle, MON, rebalancing, memory size, metering. */
	@Test
	void consoleSession() throws Exception {
		UUID app = app("c");
		// The console prints to System.out, so it is swapped for a buffer and restored in finally,
		// even on failure.
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			// The first two lines answer the login prompts for user and password, and the rest are
			// statements.
			Tungsten console = new Tungsten(new BufferedReader(new StringReader("admin\nappPw1\n"
					+ "DEPLOY APPLICATION lc.c; START APPLICATION lc.c; MON lc.c; MON; CLUSTER REBALANCE STATUS;\n"
					+ "SHOW MEMORYSIZE NODE LIMIT 1; METER LIST -adapter; STOP APPLICATION lc.c; QUIT;\n")), false);
			assertTrue(console.login(null, null));
			console.run();
			console.logout();
		} finally {
			System.setOut(saved);
		}
		String out = bytes.toString("UTF-8");
		saved.print(out);
		// Splitting on ApacheKafkaCluster gives 2 pieces only when the name appears exactly once.
		assertTrue(out.contains(" lc.c ") && out.contains("Cluster rebalance status: O") && out.contains(Version.getVersionString())
				&& out.contains("Memory Size for NODE") && out.split("ApacheKafkaCluster", -1).length == 2, out);
		assertEquals(Status.STOPPED, status(app));
	}

	@Test
	void refusedActions() throws Exception {
		UUID b = app("b");
		// STOP is refused for an application still in CREATED.
		CompilationException stop = assertThrows(CompilationException.class, () -> run("STOP APPLICATION lc.b;"));
		assertTrue(stop.getMessage().contains("Cannot STOP application lc.b in state CREATED"), stop.getMessage());
		CompilationException deploy = assertThrows(CompilationException.class,
				() -> run("DEPLOY APPLICATION lc.b ON ALL IN Global.dg2;"));
		assertTrue(deploy.getMessage().contains("Not enough Servers"), deploy.getMessage());
		// Both refusals leave the status unchanged and set no deployment plan.
		assertEquals(Status.CREATED, status(b));
		assertEquals(null, FlowUtil.getFlow(b).deploymentPlan);
	}

	@Test
	void rebalanceConfigAndStatus() throws Exception {
		// 2h and 45m are expected back as 7200 and 2700 seconds.
		run("SET CLUSTER REBALANCE ON; SET CLUSTER REBALANCE CONFIG (checkpointAge: '2h', bounceProtectionInterval: '45m');");
		Context api = new Context(admin.getAuthToken());
		// An API caller gets a CommandResponse object back rather than printed text.
		api.setCaller(Context.Caller.API);
		List<Object> results = new ArrayList<>();
		Compiler.compile("CLUSTER REBALANCE STATUS;", api, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		JSONObject status = ((com.taldadex.commands.CommandResponse) results.get(0)).getJSONResponse()
				.getJSONObject("output");
		// With no POLICY clause, the status reports MIN_APP_COUNT as the policy.
		assertEquals(String.valueOf(com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy.PolicyName.MIN_APP_COUNT),
				status.getString("loadBalancePolicy"));
		assertEquals(7200L, status.getLong("checkpointAge"));
		assertEquals(2700L, status.getLong("bounceProtectionInterval"));
		app("x");
		run("SET CLUSTER REBALANCE EXCLUDE lc.x;");
		// results accumulates across calls, so index 1 is this DESCRIBE, index 2 the next status
		// and index 3 the group's DESCRIBE.
		Compiler.compile("DESCRIBE APPLICATION lc.x;", api, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		assertTrue(results.get(1).toString().contains("\"autoLoadBalanceExempt\":true"), results.toString());
		// The threshold of 70 is kept as the fraction 0.7, and 10m as 600 seconds.
		run("SET CLUSTER REBALANCE ON POLICY CPUUSAGE WITH (overloadThreshold: 70, cpuAverageTime: '10m');");
		Compiler.compile("CLUSTER REBALANCE STATUS;", api, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		JSONObject cpu = ((com.taldadex.commands.CommandResponse) results.get(2)).getJSONResponse().getJSONObject("output");
		assertEquals(0.7, cpu.getDouble("overloadThreshold"), 0.001);
		assertEquals(600L, cpu.getLong("cpuAverageTime"));
		Compiler.compile("DESCRIBE DEPLOYMENTGROUP default;", api, (stmt, compiler) -> results.add(compiler.compileStmt(stmt)));
		assertTrue(results.get(3).toString().contains("\"id\":\"Global.DG.default\""), results.toString());
	}
}
