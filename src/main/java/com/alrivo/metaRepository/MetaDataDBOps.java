/*
 * Stores meta objects as StoredMetaObject rows, and SecurityInfo and other entities, through one
 * shared JPA EntityManager built from the static database details. getManager opens the factory
 * lazily. When it creates a new factory, it first creates missing bootstrap tables from classpath
 * SQL scripts. Every read and write locks the manager and clears its persistence context before
 * and after use. Failed attempts are retried up to maxRetries times, retryInterval * 100 ms apart.
 * reset closes everything so that the next call reopens with the current details.
 */
package com.alrivo.metaRepository;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.upgrade.runtime.Utility.UpgradeUtility;
import com.alrivo.uuid.UUID;

/**
 * Reads and writes meta objects and security information in the metadata repository database
 * through the EclipseLink unit "MetadataStore". One EntityManager is shared by every user of the
 * unit; users synchronize on it.
 */
public class MetaDataDBOps {

	private static final Logger logger = LogManager.getLogger(MetaDataDBOps.class);

	private static final String PERSISTENCE_UNIT_NAME = "MetadataStore";
	private static final String LOGGING_LEVEL = "SEVERE";
	private static final String STORED_META_OBJECT = "StoredMetaObject";

	public static String DBLocation = null;
	public static String DBName = null;
	public static String DBUname = null;
	public static String DBPassword = null;

	/**
	 * Read from system properties when the class loads and again in setDBDetails, which keeps the
	 * current value when the property is absent. With the defaults an operation gets 3 attempts
	 * with 500 ms pauses.
	 */
	public static int maxRetries = Integer.getInteger("taldadex.cluster.persist.maxRetries", 3);
	public static int retryInterval = Integer.getInteger("taldadex.cluster.persist.retryInterval", 5);

	/**
	 * Volatile so that the unlocked fast path in getManager sees a manager published under the
	 * class lock; both fields are only assigned while holding that lock.
	 */
	private static volatile EntityManagerFactory factory;
	private static volatile EntityManager manager;

	private static final MetaDataDBOps INSTANCE = new MetaDataDBOps();

	private MetaDataDBOps() {
	}

	public static MetaDataDBOps getInstance() {
		return INSTANCE;
	}

	/**
	 * Must run before the first getManager, which refuses to open while the location is null. A
	 * manager that is already open keeps its connection until reset.
	 */
	public static synchronized void setDBDetails(String location, String name, String user, String password) {
		DBLocation = location;
		DBName = name;
		DBUname = user;
		DBPassword = password;
		maxRetries = Integer.getInteger("taldadex.cluster.persist.maxRetries", maxRetries);
		retryInterval = Integer.getInteger("taldadex.cluster.persist.retryInterval", retryInterval);
	}

	/**
	 * Closes the manager and its factory; the next getManager opens them again with the details
	 * set then.
	 */
	public static synchronized void reset() {
		// Close failures are only logged, so both fields are always nulled and the next getManager
		// builds afresh.
		if (manager != null) {
			try {
				if (manager.isOpen()) {
					manager.close();
				}
			} catch (RuntimeException e) {
				logger.warn("Closing the metadata repository EntityManager failed", e);
			}
			manager = null;
		}
		if (factory != null) {
			try {
				if (factory.isOpen()) {
					factory.close();
				}
			} catch (RuntimeException e) {
				logger.warn("Closing the metadata repository EntityManagerFactory failed", e);
			}
			factory = null;
		}
	}

	/**
	 * Puts the JDBC URL and driver of the configured repository database into the given unit
	 * properties, with the Postgres SSL URL or the Oracle trust store when they are configured.
	 */
	public static void setJdbcUrlAndTrustStore(String location, String name, String user, String password,
			Map<String, Object> properties) {
		MetaDataDbProvider provider = Server.getMetaDataDBProviderDetails();
		String postgresCertPath = System.getProperty("taldadex.cluster.postgresMDRCertPath");
		// Postgres with a certificate path gets only the SSL URL. Otherwise Oracle with a trust
		// store type also gets the trust store file, type and password as EclipseLink JDBC
		// properties, and the provider's plain URL is used. The driver is set in both cases.
		if (postgresCertPath != null && provider instanceof PostgresMD) {
			properties.put("javax.persistence.jdbc.url",
					((PostgresMD) provider).getJDBCSslURL(location, name, user, password, postgresCertPath));
		} else {
			if (provider instanceof OracleMD) {
				String trustStoreType = System.getProperty("taldadex.cluster.oracleMDRTrustStoreType");
				if (trustStoreType != null) {
					properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStore",
							System.getProperty("taldadex.cluster.oracleMDRTrustStore"));
					properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStoreType", trustStoreType);
					properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStorePassword",
							System.getProperty("taldadex.cluster.oracleMDRTrustStorePassword"));
				}
			}
			properties.put("javax.persistence.jdbc.url", provider.getJDBCURL(location, name, user, password));
		}
		properties.put("javax.persistence.jdbc.driver", provider.getJDBCDriver());
	}

	/**
	 * The shared EntityManager of the metadata repository unit, opened on first use. Opening is
	 * tried maxRetries times, retryInterval * 100 ms apart.
	 */
	public static EntityManager getManager() throws MetaDataRepositoryException {
		// Unlocked fast path; the check is repeated under the class lock because another thread
		// may have opened the manager meanwhile.
		EntityManager m = manager;
		if (m != null && m.isOpen()) {
			return m;
		}
		synchronized (MetaDataDBOps.class) {
			if (manager != null && manager.isOpen()) {
				return manager;
			}
			// Missing details fail at once, without retries.
			if (DBLocation == null) {
				throw new MetaDataRepositoryException("Metadata repository location is not set");
			}
			int attempt = 1;
			while (true) {
				try {
					// The bootstrap scripts run only when a new factory is created, not for each
					// new manager.
					if (factory == null || !factory.isOpen()) {
						factory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME, unitProperties());
						defineMeteringRepos();
					}
					manager = factory.createEntityManager();
					return manager;
				} catch (RuntimeException e) {
					// Any failure closes and drops the factory, so the next attempt rebuilds it
					// from freshly computed properties.
					if (factory != null) {
						try {
							factory.close();
						} catch (RuntimeException ignored) {
						}
						factory = null;
					}
					logger.warn("Opening the metadata repository at {}, attempt {}/{} failed: {}", DBLocation, attempt,
							maxRetries, e.getMessage());
					// With maxRetries 3, attempts 1 and 2 are each followed by a sleep and attempt
					// 3 throws. A value of 0 or less still allows exactly one attempt.
					if (attempt >= maxRetries) {
						throw new MetaDataRepositoryException("Cannot open the metadata repository at " + DBLocation
								+ ": " + e.getMessage(), e);
					}
					try {
						Thread.sleep(retryInterval * 100L);
					} catch (InterruptedException ie) {
						// Restores the interrupt flag before giving up, so callers can still see
						// the interrupt.
						Thread.currentThread().interrupt();
						throw new MetaDataRepositoryException("Interrupted while opening the metadata repository", ie);
					}
					attempt++;
				}
			}
		}
	}

	/**
	 * Runs DefineMeteringRepos<Db>.sql on the repository database when its SIGNATURE table is
	 * absent: the metering tables that start-up reads or seeds, with their rows. The other metering
	 * tables come from the metering unit's DDL generation. Likewise makes the WEBACTION_VERSION
	 * table that the upgrade tool reads, holding the release of this build.
	 */
	private static void defineMeteringRepos() {
		MetaDataDbProvider provider = Server.getMetaDataDBProviderDetails();
		// Any provider that is neither Derby nor Postgres gets the Oracle script.
		String db = provider instanceof DerbyMD ? "Derby" : provider instanceof PostgresMD ? "Postgres" : "Oracle";
		runScriptsIfAbsent("SIGNATURE", "/DefineMeteringRepos" + db + ".sql");
		// Both upgrade scripts are joined and run together, and only when the version table is
		// missing.
		runScriptsIfAbsent("WEBACTION_VERSION", "/upgrade/WEBACTION_VERSION.sql", "/upgrade/UpdateWebaction_Version.sql");
	}

	private static void runScriptsIfAbsent(String table, String... scripts) {
		// The properties are built here only to get the JDBC URL; the connection is opened with
		// the static user and password.
		Map<String, Object> properties = unitProperties();
		try (Connection connection = DriverManager.getConnection((String) properties.get("javax.persistence.jdbc.url"),
				DBUname, DBPassword)) {
			DatabaseMetaData meta = connection.getMetaData();
			String schema = connection.getSchema();
			// Checks the name as given and in lower case, because Postgres folds unquoted names to
			// lower case; a match in either case means nothing is run.
			for (String name : new String[] { table, table.toLowerCase() }) {
				try (ResultSet tables = meta.getTables(null, schema, name, null)) {
					if (tables.next()) {
						return;
					}
				}
			}
			StringBuilder script = new StringBuilder();
			for (String resource : scripts) {
				try (InputStream in = MetaDataDBOps.class.getResourceAsStream(resource)) {
					// A missing resource stops the method before any statement runs, so the table
					// stays absent and the check repeats when a factory is next created.
					if (in == null) {
						logger.warn("No script {}; run it on the repository", resource);
						return;
					}
					// The added newline lets a final ";" at the very end of a script still end its
					// statement, and starts the next script on a new line.
					script.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
				}
			}
			// Auto-commit is off so that all the statements commit together, or are rolled back
			// together when one fails.
			connection.setAutoCommit(false);
			try (Statement statement = connection.createStatement()) {
				// Splits only at ";" followed by optional whitespace and a newline, so "A;\nB;\n"
				// gives A and B, while a ";" inside a line stays part of its statement.
				for (String sql : script.toString().split(";\\s*\\n")) {
					if (!sql.trim().isEmpty()) {
						statement.execute(sql.trim());
					}
				}
				connection.commit();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			logger.info("Table {} defined by {}", table, String.join(", ", scripts));
		} catch (Exception e) {
			logger.error("Defining table " + table + " in the metadata repository failed", e);
		}
	}

	private static Map<String, Object> unitProperties() {
		// Rebuilt from the static fields on each call, so changed details apply to the next
		// factory.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("javax.persistence.jdbc.user", DBUname);
		properties.put("javax.persistence.jdbc.password", DBPassword);
		setJdbcUrlAndTrustStore(DBLocation, DBName, DBUname, DBPassword, properties);
		properties.put("eclipselink.logging.level", LOGGING_LEVEL);
		String ormName = UpgradeUtility.metada_source;
		// When an ORM file is configured, EclipseLink reads mappings from XML. A path to an
		// existing file is passed as a file URL, and any other value is passed as the file-name
		// property.
		if (ormName != null && !ormName.isEmpty()) {
			properties.put("eclipselink.metadata-source", "XML");
			File ormFile = new File(ormName);
			if (ormFile.isFile()) {
				properties.put("eclipselink.metadata-source.xml.url", ormFile.toURI().toString());
			} else {
				properties.put("eclipselink.metadata-source.xml.file", ormName);
			}
		}
		return properties;
	}

	/**
	 * BY_UUID: the object with that UUID, dropped or not. BY_NAME: the given version of
	 * type/namespace/name, or its newest version that is not dropped when version is null or
	 * negative; null when nothing matches. BY_ENTITY_TYPE: a Set of every object of the type.
	 */
	public Object get(EntityType type, UUID uuid, String namespace, String name, Long version,
			MDConstants.typeOfGet typeOfGet) throws MetaDataRepositoryException {
		// A null typeOfGet fails here with "(parameter 1 of 1 is null)" instead of a
		// NullPointerException in the switch.
		MDConstants.checkNullParams("Cannot get a meta object without saying how ", typeOfGet);
		switch (typeOfGet) {
		case BY_UUID: {
			MDConstants.checkNullParams("Cannot get a meta object by UUID without the UUID ", uuid);
			// Lookup by UUID ignores the dropped flag.
			StoredMetaObject stored = findStored(uuid);
			return stored == null ? null : stored.getMetaObject();
		}
		case BY_NAME: {
			MDConstants.checkNullParams("Cannot get a meta object by name without type, namespace and name ", type,
					namespace, name);
			// If versions 1, 2 and 3 exist and 3 is dropped, a null or negative version returns 2.
			// An explicit version 3 returns the dropped 3.
			List<StoredMetaObject> rows = queryByName(type, namespace, name, version);
			return rows.isEmpty() ? null : rows.get(0).getMetaObject();
		}
		case BY_ENTITY_TYPE: {
			MDConstants.checkNullParams("Cannot get meta objects by type without the type ", type);
			// LinkedHashSet keeps the query's ascending version order, and objects that are equal
			// collapse into one.
			Set<MetaInfo.MetaObject> result = new LinkedHashSet<MetaInfo.MetaObject>();
			for (StoredMetaObject stored : query("select s from " + STORED_META_OBJECT
					+ " s where s.entityType = :entityType order by s.version", "entityType", type)) {
				result.add(stored.getMetaObject());
			}
			return result;
		}
		default:
			throw new MetaDataRepositoryException("Unsupported get " + typeOfGet);
		}
	}

	/**
	 * Every meta object in the repository, dropped ones included.
	 */
	List<MetaInfo.MetaObject> getAll() throws MetaDataRepositoryException {
		List<MetaInfo.MetaObject> result = new ArrayList<MetaInfo.MetaObject>();
		for (StoredMetaObject stored : query("select s from " + STORED_META_OBJECT + " s order by s.version")) {
			result.add(stored.getMetaObject());
		}
		return result;
	}

	/**
	 * Inserts the object, or replaces the stored one with the same UUID.
	 */
	public boolean store(MetaInfo.MetaObject metaObject) throws MetaDataRepositoryException {
		MDConstants.checkNullParams("Cannot store a meta object without its UUID, type, namespace and name ",
				metaObject);
		// The object is checked on its own first so that its getters are never called on null.
		MDConstants.checkNullParams("Cannot store a meta object without its UUID, type, namespace and name ",
				metaObject.getUuid(), metaObject.getType(), metaObject.getNsName(), metaObject.getName());
		final StoredMetaObject stored = new StoredMetaObject(metaObject);
		write("store " + metaObject.getFQN(), new Write() {
			@Override
			public void run(EntityManager m) {
				// Merge inserts a row for a new UUID or updates the stored one; store returns true
				// or throws once its retries are used up.
				m.merge(stored);
			}
		});
		return true;
	}

	/**
	 * Deletes by UUID, or by type/namespace/name (one version, or all of them when version is
	 * null). Returns whether anything was deleted.
	 */
	public boolean remove(EntityType type, UUID uuid, String namespace, String name, Long version,
			MDConstants.typeOfRemove typeOfRemove) throws MetaDataRepositoryException {
		MDConstants.checkNullParams("Cannot remove a meta object without saying how ", typeOfRemove);
		// The statement and its parameters are built once outside write, so each retry runs the
		// same delete; the array lets the anonymous class pass its row count out.
		final StringBuilder jpql = new StringBuilder("delete from " + STORED_META_OBJECT + " s where ");
		final Map<String, Object> params = new HashMap<String, Object>();
		if (typeOfRemove == MDConstants.typeOfRemove.BY_UUID) {
			MDConstants.checkNullParams("Cannot remove a meta object by UUID without the UUID ", uuid);
			jpql.append("s.uuid = :uuid");
			params.put("uuid", uuid);
		} else {
			MDConstants.checkNullParams("Cannot remove a meta object by name without type, namespace and name ",
					type, namespace, name);
			jpql.append("s.entityType = :entityType and s.nsName = :nsName and s.name = :name");
			params.put("entityType", type);
			params.put("nsName", namespace);
			params.put("name", name);
			// A null or negative version deletes every version of the name, dropped or not.
			if (version != null && version >= 0) {
				jpql.append(" and s.version = :version");
				params.put("version", version.intValue());
			}
		}
		final int[] count = new int[1];
		write("remove " + (uuid != null ? uuid : namespace + "." + name), new Write() {
			@Override
			public void run(EntityManager m) {
				javax.persistence.Query q = m.createQuery(jpql.toString());
				for (Map.Entry<String, Object> p : params.entrySet()) {
					q.setParameter(p.getKey(), p.getValue());
				}
				count[0] = q.executeUpdate();
			}
		});
		// The count comes from the attempt that succeeded.
		return count[0] > 0;
	}

	public SecurityInfo getSecurityInfoByUUID(UUID uuid) {
		// Returns null both when nothing is stored and when reading fails; failures are logged.
		if (uuid == null) {
			return null;
		}
		try {
			EntityManager m = getManager();
			synchronized (m) {
				// Clearing first makes find read the database rather than an instance cached in
				// the shared persistence context.
				m.clear();
				return m.find(SecurityInfo.class, uuid);
			}
		} catch (MetaDataRepositoryException | RuntimeException e) {
			logger.error("Problem reading security info of " + uuid, e);
			return null;
		}
	}

	public boolean storeSecurityInfo(final SecurityInfo securityInfo) {
		// Returns false when the security info has no UUID or when the write fails after its
		// retries.
		if (securityInfo == null || securityInfo.getSecurityObjectUUID() == null) {
			return false;
		}
		try {
			write("store security info of " + securityInfo.getSecurityObjectUUID(), new Write() {
				@Override
				public void run(EntityManager m) {
					m.merge(securityInfo);
				}
			});
			return true;
		} catch (MetaDataRepositoryException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * The stored entity of that class with that id, or null.
	 */
	public <T> T find(Class<T> type, Object id) throws MetaDataRepositoryException {
		// Unlike query and write, find has no retry loop; a failure surfaces at once.
		EntityManager m = getManager();
		synchronized (m) {
			m.clear();
			return m.find(type, id);
		}
	}

	/**
	 * Stores the entity, in place of the one with its id.
	 */
	public void merge(Object entity) throws MetaDataRepositoryException {
		// Write has a single method, so a lambda can stand in for it here.
		write("store " + entity.getClass().getSimpleName(), m -> m.merge(entity));
	}

	private interface Write {
		void run(EntityManager m);
	}

	private void write(String what, Write write) throws MetaDataRepositoryException {
		int attempt = 1;
		while (true) {
			// The manager is fetched on every attempt, so a reset between attempts gives the retry
			// a freshly opened manager.
			EntityManager m = getManager();
			EntityTransaction txn = null;
			try {
				// EntityManager is not thread-safe, so the whole transaction holds its lock.
				// Clearing before the transaction stops stale cached entities from being merged,
				// flush sends the statements before commit, and the final clear leaves nothing
				// cached.
				synchronized (m) {
					m.clear();
					txn = m.getTransaction();
					txn.begin();
					write.run(m);
					m.flush();
					txn.commit();
					m.clear();
				}
				return;
			} catch (RuntimeException e) {
				synchronized (m) {
					// txn stays null when getManager or getTransaction failed, and then there is
					// nothing to roll back.
					if (txn != null && txn.isActive()) {
						try {
							txn.rollback();
						} catch (RuntimeException ignored) {
						}
					}
				}
				logger.warn("Metadata repository: {} failed, attempt {}/{}: {}", what, attempt, maxRetries, e.getMessage());
				if (attempt >= maxRetries) {
					throw new MetaDataRepositoryException("Metadata repository: " + what + " failed: " + e.getMessage(), e);
				}
				sleep();
				attempt++;
			}
		}
	}

	private StoredMetaObject findStored(UUID uuid) throws MetaDataRepositoryException {
		// If several rows match, only the first is used.
		List<StoredMetaObject> rows = query("select s from " + STORED_META_OBJECT + " s where s.uuid = :uuid", "uuid", uuid);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private List<StoredMetaObject> queryByName(EntityType type, String namespace, String name, Long version)
			throws MetaDataRepositoryException {
		if (version != null && version >= 0) {
			return query("select s from " + STORED_META_OBJECT
					+ " s where s.entityType = :entityType and s.nsName = :nsName and s.name = :name and s.version = :version",
					"entityType", type, "nsName", namespace, "name", name, "version", version.intValue());
		}
		return query("select s from " + STORED_META_OBJECT
				+ " s where s.entityType = :entityType and s.nsName = :nsName and s.name = :name and s.dropped = :dropped"
				+ " order by s.version desc", "entityType", type, "nsName", namespace, "name", name, "dropped", Boolean.FALSE);
	}

	private List<StoredMetaObject> query(String jpql, Object... params) throws MetaDataRepositoryException {
		int attempt = 1;
		while (true) {
			EntityManager m = getManager();
			try {
				synchronized (m) {
					m.clear();
					TypedQuery<StoredMetaObject> q = m.createQuery(jpql, StoredMetaObject.class);
					// params alternate name and value, so ("uuid", u) sets one parameter; an
					// unpaired trailing value is ignored.
					for (int i = 0; i + 1 < params.length; i += 2) {
						q.setParameter((String) params[i], params[i + 1]);
					}
					List<StoredMetaObject> rows = q.getResultList();
					// Clearing after the read detaches the returned rows, so later work on the
					// shared manager does not track or change them.
					m.clear();
					return rows;
				}
			} catch (RuntimeException e) {
				logger.warn("Metadata repository query failed, attempt {}/{}: {}", attempt, maxRetries, e.getMessage());
				if (attempt >= maxRetries) {
					throw new MetaDataRepositoryException("Metadata repository query failed: " + e.getMessage(), e);
				}
				sleep();
				attempt++;
			}
		}
	}

	/**
	 * Shared pause between attempts of query and write; retryInterval 5 gives 500 ms.
	 */
	private static void sleep() throws MetaDataRepositoryException {
		try {
			Thread.sleep(retryInterval * 100L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MetaDataRepositoryException("Interrupted while retrying a metadata repository operation", e);
		}
	}
}
