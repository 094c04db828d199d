/*
 * Drives the upgrade tool's forward, info and undo steps against the metadata repository that a
 * server start created, and then runs its command-line front end in a child JVM. The tests share
 * static state and run in @Order sequence, and each step depends on the one before. The forward
 * test stores an old flow and old vault templates and vaults, rolls the version row back to 4.0.5,
 * and applies the pending migrations. The info test reads the history table that the forward run
 * left behind. The undo test then walks that history back to empty.
 */
package com.alrivo.upgrade.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.alrivo.TestMdr;
import com.alrivo.anno.AdapterType;
import com.alrivo.metaRepository.MDConstants;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.SecurityInfo;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.TestServer;
import com.alrivo.runtime.Version;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.Vault.VaultImplementationType;
import com.alrivo.security.Password;
import com.alrivo.security.PasswordHelper;
import com.alrivo.upgrade.runtime.mdrhandler.MDRFactory;
import com.alrivo.upgrade.runtime.mdrhandler.MDRProvider;
import com.alrivo.upgrade.runtime.migrationfileshandler.MigrationFile;
import com.alrivo.upgrade.runtime.migrationfileshandler.MigrationFilesHandler;
import com.alrivo.upgrade.runtime.migrationhistorytable.MigrationHistoryTableHandler;
import com.alrivo.upgrade.runtime.migrationmanifest.MigrationManifestHandler;

/**
 * Runs the upgrade tool's forward, info and undo steps, in the order CommandExecuter runs them,
 * against a Derby network server started here on the MDR that a server start made, set back to
 * version 4.0.5 and holding vault templates and vaults.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpgradeToolTest {

	private static String loc;
	/**
	 * Repository database name from the server start, with ";create=true" stripped so the handler
	 * opens the existing database rather than asking to create one.
	 */
	private static String db;
	private static String user;
	/**
	 * The nanoTime suffix gives each run a database of its own, so the 4.0.4 row that makeMdr
	 * inserts never lands in a database left over from an earlier run.
	 */
	private static final String OLD_DB = "upgold" + System.nanoTime();

	/**
	 * Smallest stored flow that can be put in the Global namespace; the forward migrations are
	 * expected to delete the one named MonitoringSourceApp.
	 */
	static class App extends MetaInfo.Flow {
		private static final long serialVersionUID = 1L;

		App(String name) {
			construct(EntityType.FLOW, name, MetaInfo.GlobalNamespace);
		}
	}

	/**
	 * Creates the database if needed, builds WEBACTION_VERSION from the shipped script, and
	 * inserts a single version row; with "4.0.4" this gives the tool a repository below its
	 * supported minimum.
	 */
	private static void makeMdr(String db, String version) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:derby://" + loc + "/" + db + ";create=true", "app", "app")) {
			ScriptRunner sr = new ScriptRunner(c);
			sr.setLogWriter(null);
			sr.setAutoCommit(true);
			sr.runScript(new FileReader("src/main/resources/upgrade/WEBACTION_VERSION.sql"));
			try (PreparedStatement ps = c.prepareStatement("insert into WEBACTION_VERSION (VERSION) values (?)")) {
				ps.setString(1, version);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * The order matters: the server start creates the repository with password mdrPw1 and fixes
	 * DBName and DBUname, and only after it stops is a Derby network server started over that data
	 * so that the upgrade code can connect over the network.
	 */
	@BeforeAll
	static void start() throws Exception {
		Server server = TestServer.start("upg", "mdrPw1");
		db = MetaDataDBOps.DBName.replace(";create=true", "");
		user = MetaDataDBOps.DBUname;
		TestServer.stop(server);
		loc = TestMdr.startDerby("upg", System.out);
		makeMdr(OLD_DB, "4.0.4");
		// The manifest and version files are read from the source resources and migration classes
		// from target; runTool passes the same three settings to the child JVM.
		System.setProperty("com.alrivo.upgrade.manifest", "src/main/resources/upgrade");
		System.setProperty("com.alrivo.upgrade.VersionUpdateFile", "src/main/resources/upgrade");
		System.setProperty("com.alrivo.upgrade.MigrationFiles", "target");
		TestMdr.member("upg-test", String.valueOf(TestMdr.freePort()));
	}

	@AfterAll
	static void stop() throws Exception {
		TestMdr.stop();
	}

	/**
	 * Looks an object up by name in the Global namespace and returns null when no such object is
	 * stored.
	 */
	private static MetaInfo.MetaObject stored(EntityType type, String name) throws Exception {
		return (MetaInfo.MetaObject) MetaDataDBOps.getInstance().get(type, null, "Global", name, null,
				MDConstants.typeOfGet.BY_NAME);
	}

	/**
	 * Leaves one vault template with a single String property named by secret, plus a vault
	 * holding "s3cret" and AutoRenew true, and a SecurityInfo row with a fresh salt. The forward
	 * test decrypts the migrated secret with that same salt.
	 */
	private static void storeVault(String template, String secret, VaultImplementationType type) throws Exception {
		Map<String, MetaInfo.PropertyDef> defs = new LinkedHashMap<>();
		MetaInfo.PropertyDef def = new MetaInfo.PropertyDef();
		def.construct(true, String.class, "", "", "", null, "", "", 0);
		defs.put(secret, def);
		MetaInfo.PropertyTemplateInfo pti = new MetaInfo.PropertyTemplateInfo();
		pti.construct(template, AdapterType.vault, defs, "", "", "com.alrivo.runtime.vault." + template, false, false,
				"0.0.0", false);
		// An older release's template takes the place of the one that the server start stored.
		MetaDataDBOps.getInstance().remove(EntityType.PROPERTYTEMPLATE, null, "Global", template, null,
				MDConstants.typeOfRemove.BY_NAME);
		MetaDataDBOps.getInstance().store(pti);
		MetaInfo.Vault vault = new MetaInfo.Vault();
		vault.construct(template.toLowerCase(), MetaInfo.GlobalNamespace, type,
				new LinkedHashMap<>(Map.of(secret, "s3cret", "AutoRenew", true)));
		MetaDataDBOps.getInstance().store(vault);
		MetaDataDBOps.getInstance().storeSecurityInfo(new SecurityInfo(vault.getUuid(), PasswordHelper.getRandomSalt(), null, null));
	}

	/**
	 * Each call builds a fresh provider from the network location with user and password for both
	 * logins, and every test closes its provider when it finishes.
	 */
	private static MigrationHistoryTableHandler handler() {
		MDRProvider p = MDRFactory.getOurMetadataDB("derby", db, loc, user, "mdrPw1", user, "mdrPw1");
		return new MigrationHistoryTableHandler(p);
	}

	@Test
	@Order(1)
	void forwardRunsEachPendingMigrationAndRecordsIt() throws Exception {
		// Points MetaDataDBOps at the network server, so the objects stored next go into the same
		// database that the upgrade handler reads.
		System.setProperty("taldadex.cluster.metaDataRepositoryDB", "derby");
		BaseServer.setMetaDataDbProviderDetails();
		MetaDataDBOps.setDBDetails(loc, db, user, "mdrPw1");
		MetaDataDBOps.getInstance().store(new App("MonitoringSourceApp"));
		storeVault("AzureKeyVault", "ClientSecret", VaultImplementationType.AZUREKEYVAULT);
		storeVault("HashiCorpVault", "AccessToken", VaultImplementationType.HASHICORPVAULT);
		assertNotNull(MetaDataDBOps.getInstance().get(EntityType.FLOW, null, "Global", "MonitoringSourceApp", null,
				MDConstants.typeOfGet.BY_NAME));
		MigrationHistoryTableHandler h = handler();
		// At first the version table holds the running version; it is rolled back to 4.0.5 and
		// committed so that the migrations after that release count as pending.
		assertEquals(Version.getVersionString(), "Version " + h.getCurrentTaldadexVersion());
		try (PreparedStatement ps = h.getMdrProvider().getConnection().prepareStatement("update WEBACTION_VERSION set VERSION = ?")) {
			ps.setString(1, "4.0.5");
			ps.executeUpdate();
		}
		h.getMdrProvider().getConnection().commit();
		String current = h.getCurrentTaldadexVersion();
		assertEquals("4.0.5", current);
		h.getMdrProvider().updateWebactionVersionTable();
		// The manifest handler picks the forward files that come after the last one recorded, for
		// the current 4.0.5; executeForward runs them and writes a history row for each.
		List<MigrationFile> files = new MigrationManifestHandler(h)
				.getListOfExecutingForwardMigrationFiles(h.getLastExecutedForwardMigrationFile(), current);
		new MigrationFilesHandler(h).executeForward(files);

		List<MigrationFile> rows = h.getAllMigrations();
		// Eight rows, from the 4.0.6 vault-properties migration through the eighth 4.2.0 file, all
		// SUCCESS, and the version row now reads 4.2.0.
		assertEquals(8, rows.size());
		assertEquals("v_4_0_6__5_derby_update_vault_properties.class", rows.get(0).getName());
		assertEquals("v_4_2_0__8__derby_clean_mdr.class", rows.get(7).getName());
		rows.forEach(r -> assertEquals(MigrationFile.MigrationFileState.SUCCESS, r.getState()));
		assertEquals("4.2.0", h.getCurrentTaldadexVersion());
		Connection c = h.getMdrProvider().getConnection();
		try (ResultSet rs = c.createStatement().executeQuery("select adapter_name from adapter where adapter_id = 403")) {
			assertTrue(rs.next());
			assertEquals("DeltaLakeWriter", rs.getString(1));
		}
		c.commit();
		// After the migrations the flow is gone, AutoRenew appears as a Boolean template property
		// defaulting to "false", and the Azure secret becomes a Password.
		assertNull(MetaDataDBOps.getInstance().get(EntityType.FLOW, null, "Global", "MonitoringSourceApp", null,
				MDConstants.typeOfGet.BY_NAME));
		MetaInfo.PropertyDef autoRenew = ((MetaInfo.PropertyTemplateInfo) stored(EntityType.PROPERTYTEMPLATE, "HashiCorpVault"))
				.getPropertyMap().get("AutoRenew");
		assertEquals(Boolean.class, autoRenew.type);
		assertEquals("false", autoRenew.defaultValue);
		assertEquals(Password.class, ((MetaInfo.PropertyTemplateInfo) stored(EntityType.PROPERTYTEMPLATE, "AzureKeyVault"))
				.getPropertyMap().get("ClientSecret").type);
		MetaInfo.Vault azure = (MetaInfo.Vault) stored(EntityType.VAULT, "azurekeyvault");
		Password secret = (Password) azure.getProperties().get("ClientSecret");
		// The migrated secret keeps only its encrypted form, and decrypting it with the salt
		// stored by storeVault gives back the original text.
		assertNull(secret.plain);
		assertEquals("s3cret", PasswordHelper.getDecrypted(secret.getEncrypted(),
				MetaDataDBOps.getInstance().getSecurityInfoByUUID(azure.getUuid()).getSalt()));
		assertEquals(Boolean.FALSE, ((MetaInfo.Vault) stored(EntityType.VAULT, "hashicorpvault")).getProperties().get("AutoRenew"));
		// A second lookup at 4.2.0 finds nothing pending, so running forward again would do
		// nothing.
		assertTrue(new MigrationManifestHandler(h)
				.getListOfExecutingForwardMigrationFiles(h.getLastExecutedForwardMigrationFile(), "4.2.0").isEmpty());
		h.getMdrProvider().close();
	}

	@Test
	@Order(2)
	void infoPrintsTheHistory() throws Exception {
		MigrationHistoryTableHandler h = handler();
		// System.out is swapped for a buffer while the table prints and is restored in finally, so
		// a failure cannot leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			new MigrationFilesHandler(h).printMigrationFiles(h.getAllMigrations());
		} finally {
			System.setOut(out);
		}
		String table = buf.toString(StandardCharsets.UTF_8);
		// Each printed row joins the file name and version with " | "; the table must also list
		// METERING_REPOSITORY.
		assertTrue(table.contains("v_4_2_0__7__derby_set_ResourcesLimit_upgrade_default_value.class | 4.2.0"), table);
		assertTrue(table.contains("METERING_REPOSITORY"), table);
		h.getMdrProvider().close();
	}

	@Test
	@Order(3)
	void undoRunsTheLastReleaseBackwardAndRemovesItsRows() throws Exception {
		MigrationHistoryTableHandler h = handler();
		// Three backward files are expected, one for each of the last release's three forward
		// files.
		List<MigrationFile> files = new MigrationManifestHandler(h)
				.getListOfExecutingBackwardMigrationFiles(h.getLastExecutedForwardMigrationFile());
		assertEquals(3, files.size());
		// The undo runs with the AzureKeyVault template removed, and the vault checks after it are
		// made in that state.
		MetaDataDBOps.getInstance().remove(EntityType.PROPERTYTEMPLATE, null, "Global", "AzureKeyVault", null,
				MDConstants.typeOfRemove.BY_NAME);
		new MigrationFilesHandler(h).executeBackward(files);
		List<String> left = new ArrayList<>();
		h.getAllMigrations().forEach(r -> left.add(r.getVersion()));
		assertEquals(List.of("4.0.6", "4.1.2.0", "4.1.2.0", "4.1.2.0", "4.1.2.0"), left);
		// Each pass undoes the newest release still recorded and removes its rows, until the
		// history table is empty.
		while (!h.getAllMigrations().isEmpty()) {
			new MigrationFilesHandler(h).executeBackward(new MigrationManifestHandler(h)
					.getListOfExecutingBackwardMigrationFiles(h.getLastExecutedForwardMigrationFile()));
		}
		// Once the history is empty, the secret is plain text again, the HashiCorp template keeps
		// only AccessToken, and AutoRenew is gone from the vault.
		assertEquals("s3cret", ((MetaInfo.Vault) stored(EntityType.VAULT, "azurekeyvault")).getProperties().get("ClientSecret"));
		assertTrue(((MetaInfo.PropertyTemplateInfo) stored(EntityType.PROPERTYTEMPLATE, "HashiCorpVault")).getPropertyMap()
				.keySet().equals(java.util.Set.of("AccessToken")));
		assertNull(((MetaInfo.Vault) stored(EntityType.VAULT, "hashicorpvault")).getProperties().get("AutoRenew"));
		h.getMdrProvider().close();
	}

	/**
	 * Runs the command-line interface in a new JVM with this classpath and the same upgrade
	 * properties, and returns the exit code, a newline, then stdout and stderr merged. The output
	 * is read to the end before waitFor so that a full pipe cannot stall the child.
	 */
	private static String runTool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dcom.alrivo.upgrade.manifest=src/main/resources/upgrade",
				"-Dcom.alrivo.upgrade.VersionUpdateFile=src/main/resources/upgrade",
				"-Dcom.alrivo.upgrade.MigrationFiles=target",
				"com.alrivo.upgrade.runtime.commandrunner.CommandLineInterface"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor() + "\n" + out;
	}

	@Test
	@Order(4)
	void belowMinimumVersionAndBadArgumentsAreRefused() throws Exception {
		// OLD_DB holds 4.0.4, so forward exits with 1 and states the 4.0.5 minimum; an unknown
		// action value and an unknown option both print the usage text.
		String old = runTool("-a=forward", "-t=derby", "-n=" + OLD_DB, "-l=" + loc, "-u=app", "-p=app", "-m=app", "-w=app");
		assertTrue(old.startsWith("1\n") && old.contains("This upgrade is supporting from version 4.0.5 and above"), old);
		String bad = runTool("-a=sideways");
		assertTrue(bad.contains("Usage: upgrade"), bad);
		String unknown = runTool("-x=1");
		assertTrue(unknown.contains("Usage: upgrade"), unknown);
	}
}
