package com.alrivo.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.classloading.WALoader;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetaTupleDBOperations;
import com.alrivo.metaRepository.MetaDataDbProvider;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.runtime.NodeStartUp.InitializerParams.Params;
import com.alrivo.appmanager.AppManager;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.runtime.alert.SystemAlertsHelper;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorModel;
import com.alrivo.runtime.scheduler.RenewTokenTask;
import com.alrivo.runtime.scheduler.TaldadexTaskScheduler;
import com.alrivo.runtime.scheduler.TaldadexTimerTaskType;
import com.alrivo.runtime.segmentation.SegmentationHelper;
import com.alrivo.runtime.segmentation.TaldadexFeatures;
import com.alrivo.security.WASecurityManager;
import com.alrivo.tungsten.ShowCommandListener;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;
import com.alrivo.web.WebServer;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

/**
 * The server node. main reads the platform home's configuration and key store, checks the
 * licence, joins the cluster as a Hazelcast member, runs the start-up handshake, opens the
 * metadata repository and the security manager, loads the adapter templates, modules and user
 * jars, records the licence, starts the scheduled tasks and the web server, and then stays up
 * until the process is stopped.
 */
public class Server extends BaseServer implements ServerServices {

	private static final Logger logger = LogManager.getLogger(Server.class);

	private static final String ADMIN = "admin";
	private static final String STARTUP_MAP = "#startUpMap";
	private static final String OPEN_PROCESSOR_DIR = ".taldadex/OpenProcessor";

	/**
	 * Set in start only after registration, and cleared by stop only while it is still this
	 * server.
	 */
	public static volatile Server server;

	/**
	 * The token this server acts with.
	 */
	public AuthToken sessionID;

	/**
	 * The threads are daemons and never keep the JVM alive; main stays up by waiting on stopped.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool(threads("ServerPool"));
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, threads("ServerScheduler"));
	/**
	 * Released by stop, once cleanup is done; main waits on it.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	private volatile boolean stopping;
	private volatile boolean nodeReady;
	private String clusterName;
	private WebServer webServer;
	private AppManager appManager;
	private ClassLoader previousContextLoader;
	private boolean scheduledTasks;

	Server() {
	}

	public static Server getServer() {
		return server;
	}

	public AppManager getAppManager() {
		return appManager;
	}

	/**
	 * The metadata repository database chosen by BaseServer.setMetaDataDbProviderDetails, which
	 * runs first if nothing has been chosen yet.
	 */
	public static MetaDataDbProvider getMetaDataDBProviderDetails() {
		if (metaDataDbProvider == null) {
			// Only one thread runs the setup when several ask at once before a provider has been
			// chosen.
			synchronized (BaseServer.class) {
				if (metaDataDbProvider == null) {
					setMetaDataDbProviderDetails();
				}
			}
		}
		return metaDataDbProvider;
	}

	public static void printf(String text) {
		System.out.print(text);
		System.out.flush();
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	/**
	 * Runs the task every statsInterval seconds, the first time at once when runNow is set and
	 * otherwise after one interval.
	 */
	@Override
	public ScheduledFuture<?> scheduleStatsReporting(Runnable wrap, int statsInterval, boolean runNow) {
		// With statsInterval 30, runNow gives runs at 0, 30, 60 seconds and otherwise at 30, 60;
		// an interval of 0 or less throws IllegalArgumentException.
		return scheduler.scheduleAtFixedRate(wrap, runNow ? 0 : statsInterval, statsInterval, TimeUnit.SECONDS);
	}

	/**
	 * The start sequence. Any failure, an invalid or expired licence among them, ends it with an
	 * exception that carries the reason.
	 */
	void start() throws Exception {
		NodeStartUp.setPlatformHome();
		step("Platform home " + new java.io.File(NodeStartUp.getPlatformHome()).getAbsolutePath());

		Properties properties = ReadConfigFile.setAllPropertiesFromPropertyFile();
		clusterName = properties.getProperty(Params.getWAClusterName());
		step("Configuration read: cluster " + clusterName + ", company " + properties.getProperty(Params.getCompanyName()));

		NodeStartUp.setAllPropertiesFromKeyStore(properties);
		step("Key store read");

		String dbType = properties.getProperty(Params.getMetadataDb());
		String dbLocation = properties.getProperty(Params.getMetaDataRepositoryLocation());
		String dbName = properties.getProperty(Params.getMetaDataRepositoryDBname());
		// System.setProperty rejects a null value, so a configuration without the metadata
		// database type stops the start here with NullPointerException.
		System.setProperty("taldadex.cluster.metaDataRepositoryDB", dbType);
		setMetaDataDbProviderDetails();
		MetaDataDBOps.setDBDetails(dbLocation, dbName, properties.getProperty(Params.getMetaDataRepositoryUname()),
				properties.getProperty(Params.getMetaDataRepositoryPass()));
		MetaTupleDBOperations.setDBDetails(dbLocation, dbName, properties.getProperty(Params.getMetaDataRepositoryUname()),
				properties.getProperty(Params.getMetaDataRepositoryPass()));
		step("Metadata repository: " + dbType + " at " + dbLocation + ", database " + dbName);

		// The licence is checked before this process joins the cluster.
		LicenseManager license = checkLicense(properties);

		HazelcastInstance hz = HazelcastSingleton.get();
		// Counted after joining, so the member count includes this node.
		checkNodeCount(license, hz);
		step("Joined cluster " + clusterName + " as member " + hz.getCluster().getLocalMember().getAddress() + " ("
				+ hz.getCluster().getMembers().size() + " member(s))");

		NodeHandshake.handShakeProcedure(HazelcastSingleton.WebActionClusterMemberType.SERVERNODE);
		step("Handshake done: sys user, server and agent roles, cluster password");

		// The handshake comes first; sessionID, taken below, is the token that every repository
		// call that follows uses.
		MetadataRepository.getINSTANCE().initialize();
		WASecurityManager.get().refreshInternalMaps(null);
		WASecurityManager.get().getEncryptionSalt();
		sessionID = WASecurityManager.get().getTOKEN();
		step("Metadata repository and security manager ready");

		createUserIfAbsent(ADMIN);
		createUserIfAbsent("saasadmin");

		// Registration must come before joinDeploymentGroups, which updates this server's stored
		// record.
		ServerInfo = createServerInfo(properties);
		registerServer();
		joinDeploymentGroups();
		hz.<String, MetaInfo.Initializer>getMap(STARTUP_MAP).put(clusterName, ServerInfo.initializer);
		// From here getServer returns this node while it is still starting; isNodeReady tells when
		// the start is done.
		baseServer = this;
		server = this;

		loadTemplatesModulesAndJars();
		ServerNodeHelper.addLicenseDetailsToMDR(ServerInfo.initializer, sessionID);
		step("Licence details recorded in the metadata repository");

		new SystemAlertsHelper().createSysDefinedAlerts(sessionID);
		step("System alert rules in place");

		appManager = new AppManager(getServerID());
		appManager.start();
		step("App manager started; it leads on the oldest server member, with the health system");
		if (MeteringDb.get().isRateConfigured()) {
			appManager.startMeteringTask();
			step("Metering task started");
		}
		ShowCommandListener.listen();

		// Can wait up to 5 seconds for the cluster scheduler.
		scheduleTasks();

		MonitorModel.start();
		step("Monitoring store collecting");

		webServer = new WebServer();
		webServer.start();
		step("Web server listening at " + ServerInfo.getWebBaseUri());

		step("Server " + ServerInfo.getName() + " (" + ServerInfo.getUuid() + ") started");
		// Set last, so it is true only after every step above has succeeded.
		nodeReady = true;
	}

	/**
	 * True once this node has finished starting.
	 */
	public boolean isNodeReady() {
		return nodeReady;
	}

	/**
	 * Names of the deployment groups this server is in.
	 */
	public Set<String> getDeploymentGroups() throws MetaDataRepositoryException {
		return ServerInfo.getDeploymentGroups();
	}

	/**
	 * Data validation compares what an application's sources sent with what its targets received;
	 * the feature must be available in the application's namespace.
	 */
	public boolean isEligibleForDataValidation(MetaInfo.Flow app, AuthToken token) throws Exception {
		SegmentationHelper.checkFeatureAvailability(TaldadexFeatures.DATAVALIDATION, app.getNsName());
		return checkComponents(app, token);
	}

	/**
	 * True when the application holds at least one source and one target, all readable with the
	 * token.
	 */
	public boolean checkComponents(MetaInfo.Flow app, AuthToken token) throws MetaDataRepositoryException {
		for (EntityType type : new EntityType[] { EntityType.SOURCE, EntityType.TARGET }) {
			Set<UUID> ids = app.getObjects(type);
			// An application without sources, or without targets, is not eligible.
			if (ids.isEmpty()) {
				return false;
			}
			for (UUID id : ids) {
				// An object that the token cannot read counts as missing.
				if (MetadataRepository.getINSTANCE().getMetaObjectByUUID(id, token) == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Full names of the applications that data validation can be turned on for.
	 */
	public List<String> getEligibleForDataValidation() throws MetaDataRepositoryException {
		List<String> names = new ArrayList<String>();
		// Checked with this server's own token, not a caller's.
		for (Object app : MetadataRepository.getINSTANCE().getByEntityType(EntityType.APPLICATION, sessionID)) {
			if (checkComponents((MetaInfo.Flow) app, sessionID)) {
				names.add(((MetaInfo.Flow) app).getFullName());
			}
		}
		return names;
	}

	/**
	 * Turns data validation on for the application, a round every interval seconds; a running
	 * application starts its rounds now.
	 */
	public void enableDataValidation(String appName, long interval, AuthToken token) throws MetaDataRepositoryException {
		MetaInfo.Flow app = setDataValidation(appName, true, token);
		app.dataValidationInterval = interval;
		new Context(token).put(app);
		// A stopped application only gets the setting; its rounds are not scheduled here.
		if (FlowUtil.getCurrentStatus(app.getUuid()).getStatus().isEquivalent(MetaInfo.StatusInfo.Status.RUNNING)) {
			appManager.scheduleDataValidation(app.getUuid());
		}
	}

	public void disableDataValidation(String appName, AuthToken token) throws MetaDataRepositoryException {
		new Context(token).put(setDataValidation(appName, false, token));
	}

	private static MetaInfo.Flow setDataValidation(String appName, boolean enabled, AuthToken token)
			throws MetaDataRepositoryException {
		MetaInfo.Flow app = (MetaInfo.Flow) new Context(token).get(appName, EntityType.APPLICATION);
		if (app == null) {
			throw new MetaDataRepositoryException("APPLICATION " + appName + " does not exist");
		}
		app.dataValidationEnabled = enabled;
		return app;
	}

	/**
	 * The adapter templates found under the platform home, the modules of its modules directory
	 * (loaded by the TaldadexClassLoader under WALoader, which becomes this thread's context class
	 * loader), and the open processor and UDF jars that users stored in the metadata repository.
	 */
	private void loadTemplatesModulesAndJars() throws Exception {
		// Saved so stop can put it back.
		previousContextLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(WALoader.get().getParent());
		// A relative path, made under the process's working directory when absent.
		new java.io.File(OPEN_PROCESSOR_DIR).mkdirs();
		ServerNodeHelper helper = new ServerNodeHelper(MetadataRepository.getINSTANCE());
		int templates = helper.loadPropertyTemplates().size();
		int moduleTemplates = helper.loadModules().size();
		helper.loadOpenProcessorSCMs();
		helper.loadUDFs();
		step("Adapter templates stored or upgraded: " + templates + " from the platform home, " + moduleTemplates
				+ " from modules; user jars loaded");
	}

	/**
	 * The vault token renewal, every VaultTokenRenewPeriod (12 hours by default), on the member
	 * that holds the cluster's scheduler lock.
	 */
	private void scheduleTasks() throws InterruptedException {
		TaldadexTaskScheduler scheduler = TaldadexTaskScheduler.getInstance();
		// Polls 50 times at 100 ms, giving the scheduler up to 5 seconds to start running.
		for (int i = 0; i < 50 && !scheduler.running; i++) {
			Thread.sleep(100);
		}
		if (!scheduler.running) {
			step("Scheduled tasks run on another member, which holds the scheduler lock");
			return;
		}
		String period = System.getProperty("taldadex.cluster.scheduler.vaultTokenRenewPeriod");
		// An absent or blank setting gives the default period; a set value is trimmed before it is
		// parsed.
		long periodMs = period == null || period.trim().isEmpty() ? RenewTokenTask.RENEW_TOKEN_DEFAULT_PERIOD_IN_MS
				: RenewTokenTask.getTimeInMilliseconds(period.trim());
		scheduler.scheduleTimerTask(TaldadexTimerTaskType.RENEW_TOKEN, new RenewTokenTask(periodMs, 0L));
		// Tells stop that this member scheduled the renewal and must cancel it.
		scheduledTasks = true;
		step("Vault token renewal scheduled every " + periodMs + " ms");
	}

	/**
	 * Stops the server's executors, leaves the cluster and closes the metadata repository.
	 */
	void stop() {
		// Both the shutdown hook and direct calls may reach this; only the first one runs the
		// stop.
		synchronized (this) {
			if (stopping) {
				return;
			}
			stopping = true;
		}
		printf("Stopping the server\n");
		// Each step catches its own failure, so one failed step does not keep the later ones from
		// running.
		if (webServer != null) {
			try {
				webServer.stop();
			} catch (Exception e) {
				logger.warn("Stopping the web server failed", e);
			}
		}
		// Only a started server has a record to remove.
		if (ServerInfo != null && sessionID != null) {
			try {
				MetadataRepository.getINSTANCE().removeListOfUUIDs(Collections.singletonList(ServerInfo.getUuid()));
			} catch (Exception e) {
				logger.warn("Removing this server from the metadata repository failed", e);
			}
		}
		if (appManager != null) {
			try {
				appManager.stop();
			} catch (Exception e) {
				logger.warn("Stopping the app manager failed", e);
			}
		}
		if (scheduledTasks) {
			TaldadexTaskScheduler.getInstance().cancelTimerTask(TaldadexTimerTaskType.RENEW_TOKEN);
		}
		if (previousContextLoader != null) {
			Thread.currentThread().setContextClassLoader(previousContextLoader);
		}
		MonitorModel.stop();
		// shutdownNow interrupts running tasks and drops queued ones.
		scheduler.shutdownNow();
		threadPool.shutdownNow();
		if (clusterName != null) {
			// Looked up by the cluster name; when no instance has that name there is nothing to
			// shut down.
			HazelcastInstance hz = Hazelcast.getHazelcastInstanceByName(clusterName);
			if (hz != null) {
				hz.shutdown();
			}
		}
		MetaDataDBOps.reset();
		// Cleared only while the statics still point at this server.
		if (server == this) {
			server = null;
			baseServer = null;
		}
		stopped.countDown();
		printf("Server stopped\n");
	}

	/**
	 * Records this server in the metadata repository as an active member, in place of a record
	 * of the same name left by an earlier run that did not stop cleanly.
	 */
	private void registerServer() throws MetaDataRepositoryException {
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		// A record left under this server's name is removed before the new one is stored, so the
		// name is not recorded twice.
		MetaInfo.MetaObject stale = mdr.getServer(ServerInfo.getName(), sessionID);
		if (stale != null) {
			mdr.removeListOfUUIDs(Collections.singletonList(stale.getUuid()));
		}
		mdr.putMetaObject(ServerInfo, sessionID);
	}

	/**
	 * Puts this server in Global's default deployment group, made when absent, and in the groups
	 * that the configuration (DeploymentGroups) names or that name it; members that no longer exist
	 * leave the groups.
	 */
	private void joinDeploymentGroups() throws MetaDataRepositoryException {
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		if (mdr.getMetaObjectByName(EntityType.DG, MetaInfo.GLOBAL_NAMESPACE_NAME, "default", null, sessionID) == null) {
			MetaInfo.DeploymentGroup dg = new MetaInfo.DeploymentGroup();
			name(dg, EntityType.DG, "default");
			// Long.MAX_VALUE: the default group sets no practical limit on applications.
			dg.maxApps = Long.MAX_VALUE;
			mdr.putMetaObject(dg, sessionID);
		}
		// Splits on commas with spaces around them: "a , b" gives a and b; an absent setting gives
		// one empty name.
		List<String> named = java.util.Arrays.asList(System.getProperty("taldadex.cluster.deploymentGroups", "").split("\\s*,\\s*"));
		for (Object o : mdr.getByEntityType(EntityType.DG, sessionID)) {
			MetaInfo.DeploymentGroup dg = (MetaInfo.DeploymentGroup) o;
			for (java.util.Iterator<UUID> it = dg.groupMembers.keySet().iterator(); it.hasNext();) {
				// Members whose UUID no longer resolves in the repository are dropped.
				if (mdr.getMetaObjectByUUID(it.next(), sessionID) == null) {
					it.remove();
				}
			}
			if (dg.getName().equals("default") || named.contains(dg.getName()) || dg.configuredMembers.contains(ServerInfo.getName())) {
				dg.groupMembers.put(ServerInfo.getUuid(), (long) ServerInfo.id);
				ServerInfo.deploymentGroupsIDs.add(dg.getUuid());
			}
			// Every group is saved, including those this server does not join, so the pruning
			// above is stored.
			mdr.updateMetaObject(dg, sessionID);
		}
		mdr.updateMetaObject(ServerInfo, sessionID);
		step("Deployment groups joined: " + ServerInfo.getDeploymentGroups());
	}

	private static void step(String text) {
		logger.info(text);
		printf(text + "\n");
	}

	/**
	 * Checks the configured product and licence keys (or the trial pair that ReadConfigFile made)
	 * with the licence manager: both must be valid for the cluster, not expired, and allow this
	 * node's CPU cores.
	 */
	private LicenseManager checkLicense(Properties properties) {
		String productKey = properties.getProperty(Params.getProductKey());
		String licenseKey = properties.getProperty(Params.getLicenceKey());
		// Absent or empty keys fail before the licence manager is asked.
		if (productKey == null || productKey.isEmpty() || licenseKey == null || licenseKey.isEmpty()) {
			throw new IllegalStateException("The configuration has no " + Params.getProductKey() + " and "
					+ Params.getLicenceKey() + "; both are needed to start");
		}
		LicenseManager license = LicenseManager.get();
		LicenseManager.testLicense(license, "Server", clusterName, productKey, licenseKey, null, false);
		int cores = Runtime.getRuntime().availableProcessors();
		// The core count checked is this node's, not the cluster's.
		if (!license.allowsClusterSize(cores)) {
			throw new IllegalStateException("The licence allows " + license.getClusterSize() + " CPU cores, this node has " + cores);
		}
		step("Licence valid" + (Boolean.TRUE.equals(license.isTrialLicense()) ? " (trial)" : "") + ": "
				+ license.getExpiry() + ", tier " + license.getProductTier() + ", options " + license.getLicenseOptions());
		return license;
	}

	private static void checkNodeCount(LicenseManager license, HazelcastInstance hz) {
		int allowed = license.getNumberOfNodes();
		int members = hz.getCluster().getMembers().size();
		// A limit of 0 or less means no limit; with 2 allowed and 3 members, this node leaves the
		// cluster and the start fails.
		if (allowed > 0 && members > allowed) {
			hz.shutdown();
			throw new IllegalStateException("The licence allows " + allowed + " server node(s), the cluster would have " + members);
		}
	}

	/**
	 * The admin (or saasadmin) user, with its password from the key store and the Global role of its
	 * name, is created on the first start; later starts leave it as it is. Its default namespace of
	 * the same name, which for admin also holds the system alert rules, is created when absent.
	 */
	private void createUserIfAbsent(String name) throws MetaDataRepositoryException {
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		// The namespace is made even when the user exists or no password is set.
		if (mdr.getMetaObjectByName(EntityType.NAMESPACE, MetaInfo.GLOBAL_NAMESPACE_NAME, name, null, sessionID) == null) {
			MetaInfo.Namespace namespace = new MetaInfo.Namespace();
			namespace.construct(name, new UUID(System.currentTimeMillis()));
			mdr.putMetaObject(namespace, sessionID);
		}
		if (mdr.getMetaObjectByName(EntityType.USER, MetaInfo.GLOBAL_NAMESPACE_NAME, name, null, sessionID) != null) {
			return;
		}
		// For example taldadex.cluster.adminPassword or taldadex.cluster.saasadminPassword.
		String password = System.getProperty("taldadex.cluster." + name + "Password");
		// A missing password skips the user; the start goes on.
		if (password == null || password.isEmpty()) {
			logger.warn("The key store holds no " + name + " password, so no " + name + " user is created");
			printf("No " + name + " user created: the key store holds no " + name + " password\n");
			return;
		}
		MetaInfo.Role role = (MetaInfo.Role) mdr.getMetaObjectByName(EntityType.ROLE, MetaInfo.GLOBAL_NAMESPACE_NAME, name, null, sessionID);
		if (role == null) {
			role = new MetaInfo.Role();
			role.construct(MetaInfo.GlobalNamespace, name);
			mdr.putMetaObject(role, sessionID);
		}
		MetaInfo.User admin = new MetaInfo.User();
		admin.construct(name, password);
		admin.setDefaultNamespace(name);
		List<MetaInfo.Role> roles = new ArrayList<MetaInfo.Role>();
		roles.add(role);
		admin.setRoles(roles);
		mdr.putMetaObject(admin, sessionID);
		step("User " + name + " created");
	}

	private MetaInfo.Server createServerInfo(Properties properties) {
		MetaInfo.Initializer initializer = new MetaInfo.Initializer();
		name(initializer, EntityType.INITIALIZER, clusterName);
		initializer.LicenseKey = properties.getProperty(Params.getLicenceKey());
		initializer.WAClusterPassword = System.getProperty("taldadex.cluster.password");
		initializer.MetaDataRepositoryLocation = properties.getProperty(Params.getMetaDataRepositoryLocation());
		initializer.MetaDataRepositoryDBname = properties.getProperty(Params.getMetaDataRepositoryDBname());
		initializer.MetaDataRepositoryUname = properties.getProperty(Params.getMetaDataRepositoryUname());
		initializer.MetaDataRepositoryPass = properties.getProperty(Params.getMetaDataRepositoryPass());
		initializer.MeteringRepositoryUname = properties.getProperty(Params.getMeteringRepositoryUname());
		initializer.MeteringRepositoryPass = properties.getProperty(Params.getMeteringRepositoryPass());

		MetaInfo.Server info = new MetaInfo.Server();
		name(info, EntityType.SERVER, getServerName());
		info.isAgent = false;
		info.initializer = initializer;
		String host = properties.getProperty(Params.getInterfaces(), "127.0.0.1");
		String keyStore = System.getProperty("taldadex.cluster.https.keystore.path");
		// HTTPS needs the setting on (the default) and a key store path; with no path, for
		// example, the URI uses the HTTP port.
		boolean https = Boolean.parseBoolean(System.getProperty("taldadex.cluster.https.enabled", "true"))
				&& keyStore != null && !keyStore.isEmpty();
		info.webBaseUri = https ? "https://" + host + ":" + properties.getProperty(Params.getHttpsPort())
				: "http://" + host + ":" + properties.getProperty(Params.getHttpPort());
		return info;
	}

	private static void name(MetaInfo.MetaObject object, EntityType type, String name) {
		// The UUID is made from the creation time; every object starts at version 1 in the Global
		// namespace.
		object.ctime = System.currentTimeMillis();
		object.uuid = new UUID(object.ctime);
		object.type = type;
		object.name = name;
		object.nsName = MetaInfo.GLOBAL_NAMESPACE_NAME;
		object.version = 1;
	}

	private static ThreadFactory threads(final String prefix) {
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// Threads are named by prefix and count, for example ServerPool-1.
				Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}

	public static void main(String[] args) {
		final Server node = new Server();
		// Registered before start, so System.exit after a failed start still runs stop.
		Runtime.getRuntime().addShutdownHook(new Thread(node::stop, "ServerShutdown"));
		try {
			node.start();
		} catch (Throwable e) {
			logger.error("The server did not start", e);
			printf("The server did not start: " + e.getMessage() + "\n");
			System.exit(1);
		}
		printf("The server is running; stop it with Ctrl-C or a TERM signal\n");
		try {
			node.stopped.await();
		} catch (InterruptedException e) {
			// The interrupt flag is set again; main then returns.
			Thread.currentThread().interrupt();
		}
	}
}
