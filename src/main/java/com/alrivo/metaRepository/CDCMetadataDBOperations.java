/*
 * Base for CDC metadata persistence backends. A static factory builds the Oracle-backed
 * implementation from the cluster's startup initializer, and every instance shares one lazily
 * created JPA EntityManager. That manager is built once under a class lock. Its JDBC URL, driver
 * and credentials come from the metadata database provider, plus an optional Postgres certificate
 * or Oracle trust store. Creation is retried with a pause between attempts before giving up.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.cdc.CDCMetadataExtension;
import com.alrivo.runtime.meta.cdc.filters.CDCMetadataFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CDCMetadataDBOperations {
	private static final Logger logger = LogManager.getLogger(CDCMetadataDBOperations.class);
	protected String PERSISTENCE_UNIT_NAME = "CDCMetadataStore";
	private String LOGGING_LEVEL = "SEVERE";
	protected String DBLocation = null;
	protected String DBName = null;
	protected String DBUname = null;
	protected String DBPassword = null;
	/**
	 * Static and volatile, so all subclass instances share one EntityManager; the credentials of
	 * whichever instance first calls getManager decide the connection for all of them.
	 */
	private static volatile EntityManager entityManager;

	public static CDCMetadataDBOperations getCDCMetadataDBInstance(Map<String, MetaInfo.Initializer> map) {
		String clusterName = HazelcastSingleton.getClusterName();
		// Without a cluster name there is no initializer key, so the factory returns null and
		// callers must handle that.
		if (clusterName != null) {
			MetaInfo.Initializer initializer = map.get(clusterName);
			String DBName = initializer.getMetaDataRepositoryDBname();
			String DBLocation = initializer.getMetaDataRepositoryLocation();
			String DBUname = initializer.getMetaDataRepositoryUname();
			String DBPassword = initializer.getMetaDataRepositoryPass();
			return new OracleCDCMetadataDBOperations(DBLocation, DBName, DBUname, DBPassword);
		}
		return null;
	}
	
	public abstract boolean store(CDCMetadataExtension cdcMetadataExtension);
	public abstract boolean store(Collection<? extends CDCMetadataExtension> cdcMetadataExtensions);
	public abstract Set<CDCMetadataExtension> getAllCDCMetadata();
	public abstract Set<CDCMetadataExtension> query(CDCMetadataFilter filter);
	public abstract boolean removeCDCMetadata(String SourceURI);


	public EntityManager getManager() {
		// Double-checked locking: the outer check skips locking once the manager is set, and the
		// inner check stops two threads that both saw null from building two managers.
		if (entityManager == null) {
			synchronized (CDCMetadataDBOperations.class) {
				if (entityManager == null) {
					entityManager = initManager();
				}
			}
		}
		return entityManager;
	}


	private EntityManager initManager() {
		int retryCount = 1;
		while (true) {
			try {
				Map<String, Object> properties = new HashMap<>();
				MetaDataDbProvider metaDataDbProvider = Server.getMetaDataDBProviderDetails();
				properties.put("javax.persistence.jdbc.user", DBUname);
				properties.put("javax.persistence.jdbc.password", DBPassword);

				String postgresMDRCertPath = System.getProperty("taldadex.cluster.postgresMDRCertPath");

				String dbURL;
				// The Postgres SSL URL is used only when the certificate path property is set and
				// the provider is Postgres; every other case uses the provider's plain URL.
				if (postgresMDRCertPath != null && metaDataDbProvider instanceof PostgresMD) {
					dbURL = ((PostgresMD) metaDataDbProvider).getJDBCSslURL(DBLocation, DBName, DBUname, DBPassword, postgresMDRCertPath);
				} else {
					if(metaDataDbProvider instanceof OracleMD) {
						String oracleMDRTrustStorePath = System.getProperty("taldadex.cluster.oracleMDRTrustStore");
						String oracleMDRTrustStoreType = System.getProperty("taldadex.cluster.oracleMDRTrustStoreType");
						String oracleMDRTrustStorePass = System.getProperty("taldadex.cluster.oracleMDRTrustStorePassword");
						// Trust store settings are forwarded as EclipseLink JDBC properties only
						// when a trust store type is configured; the path and password are passed
						// even if they are null.
						if(oracleMDRTrustStoreType != null) {			
							properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStore", oracleMDRTrustStorePath);
							properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStoreType", oracleMDRTrustStoreType);
							properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStorePassword", oracleMDRTrustStorePass);
						}
					}
					dbURL = metaDataDbProvider.getJDBCURL(DBLocation, DBName, DBUname, DBPassword);
				}

				properties.put("javax.persistence.jdbc.url", dbURL);
				properties.put("javax.persistence.jdbc.driver", metaDataDbProvider.getJDBCDriver());
				properties.put("eclipselink.logging.level", LOGGING_LEVEL);
				properties.put("eclipselink.weaving", "STATIC");
				EntityManagerFactory m_factory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME,
						properties);
				return m_factory.createEntityManager();
			} catch (Exception e) {
				logger.warn("Initializing EntityManager, attempt {}/{} failed", retryCount,
						MetaDataDBOps.maxRetries);
				if (retryCount < MetaDataDBOps.maxRetries) {
					try {
						// Waits retryInterval times 100 milliseconds between attempts; an
						// interrupt rethrows the original failure, not the InterruptedException.
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException ie) {
						throw e;
					}
				} else {
					// After the last attempt, non-persistence errors propagate to the caller,
					// while a PersistenceException stops the whole JVM with exit code 1.
					if (!(e instanceof PersistenceException)) {
						logger.error("Error while initializing EntityManager", e);
						throw e;
					} else {
						logger.error("Shutting down the server due to error while initializing EntityManager", e);
						System.exit(1);
					}
				}
				retryCount = retryCount + 1;
			}
		}
	}
}
