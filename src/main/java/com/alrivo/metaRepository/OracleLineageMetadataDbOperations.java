/*
 * Stores, queries and deletes Oracle lineage metadata records in the metadata repository through
 * JPA. Every public operation first checks the static allowDbOperations flag, which any
 * constructor sets when the tracking system property is on. Every operation then shares one static
 * EntityManager, created lazily by getManager, and locks on it for each unit of work. Failed
 * attempts are retried up to MetaDataDBOps.maxRetries times. After the last failure the JVM exits
 * on persistence or lost-connection errors; otherwise the method returns false or null, or
 * rethrows.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.LineageType;
import com.alrivo.runtime.fileMetaExtension.FileMetadataExtension;
import com.alrivo.runtime.fileMetaExtension.OracleLineageMetadata;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.cdc.filters.OracleLineageMetadataFilter;
import com.alrivo.runtime.meta.cdc.filters.OracleLineageTrailFilter;
import com.alrivo.uuid.UUID;

import java.sql.SQLNonTransientConnectionException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.exceptions.DatabaseException;

public class OracleLineageMetadataDbOperations {
    private static final Logger logger = LogManager.getLogger(OracleLineageMetadataDbOperations.class);
    /**
     * Persistence unit handed to Persistence.createEntityManagerFactory in initManager; JPA
     * requires a unit with this name to be defined in the persistence configuration.
     */
    private String PERSISTENCE_UNIT_NAME = "FileMetadataStore";
    /**
     * Sent as eclipselink.logging.level, so EclipseLink logs only severe messages for this store.
     */
    private String LOGGING_LEVEL = "SEVERE";

    /**
     * Connection settings copied by the four-argument constructor. initManager reads only DBUname
     * and DBPassword from here; it builds the JDBC URL from the values held by MetaDataDBOps.
     */
    protected String DBLocation = null;
    protected String DBName = null;
    protected String DBUname = null;
    protected String DBPassword = null;

    /**
     * One manager shared by every instance and thread. It is built once, with the credentials of
     * whichever instance calls getManager first. Each operation synchronizes on it because an
     * EntityManager is not meant for concurrent use. volatile lets the unlocked null test in
     * getManager see a fully built manager.
     */
    private volatile static EntityManager entityManager;
    /**
     * Static gate read by every public operation. A constructor sets it to true when the tracking
     * property is on, and nothing here sets it back. An instance made with the no-argument
     * constructor therefore inherits whatever earlier instances left.
     */
    private static boolean allowDbOperations = false;

    /**
     * Leaves the connection fields null and does not touch allowDbOperations.
     */
    public OracleLineageMetadataDbOperations() {

    }


    public OracleLineageMetadataDbOperations(String DBLocation, String DBName, String DBUname, String DBPassword) {

        this.DBLocation = DBLocation;
        this.DBName = DBName;
        this.DBUname = DBUname;
        this.DBPassword = DBPassword;

        // The property check also turns on file lineage tracking as a side effect (see
        // allowOracleLineageMetadataDbOperations).
        if (allowOracleLineageMetadataDbOperations()) {
            allowDbOperations = true;
        }
    }

    /**
     * Reads the repository connection settings stored under the current cluster name in the
     * startup map and builds a new instance from them. Returns null when no cluster name is set,
     * so callers can end up with no instance.
     */
    public static OracleLineageMetadataDbOperations getOracleLineageMetadataDBInstance(Map<String, MetaInfo.Initializer> map) {

        String clusterName = HazelcastSingleton.getClusterName();
        if (clusterName != null) {
        	MetaInfo.Initializer initializer = (MetaInfo.Initializer) map.get(clusterName);
            String DBName = initializer.getMetaDataRepositoryDBname();
            String DBLocation = initializer.getMetaDataRepositoryLocation();
            String DBUname = initializer.getMetaDataRepositoryUname();
            String DBPassword = initializer.getMetaDataRepositoryPass();
            return new OracleLineageMetadataDbOperations(DBLocation, DBName, DBUname, DBPassword);
        }
        return null;
    }


    /**
     * Double-checked lazy creation: the outer null test avoids the class lock after the first
     * call, and the inner test stops a second thread from building another manager. initManager
     * may sleep and retry, so the first caller can block for a while.
     */
    public synchronized EntityManager getManager() {
        if (entityManager == null) {
            synchronized (OracleLineageMetadataDbOperations.class) {
                if (entityManager == null) {
                    entityManager = initManager();
                }
            }
        }
        return entityManager;
    }

    /**
     * Builds the JPA properties from the active metadata DB provider and creates a new factory and
     * manager. On failure it waits and tries again. Example with maxRetries 3: attempts 1 and 2
     * sleep and loop. If attempt 3 fails with a PersistenceException the JVM exits; any other
     * exception is logged and rethrown.
     */
    private EntityManager initManager() {
        int retryCount = 1;
        while (true) {
            try {
                EntityManager manager;
                Map<String, Object> properties = new HashMap();
                MetaDataDbProvider metaDataDbProvider = Server.getMetaDataDBProviderDetails();

                properties.put("javax.persistence.jdbc.user", this.DBUname);
                properties.put("javax.persistence.jdbc.password", this.DBPassword);

                String dbURL;
                // A Postgres SSL URL is used only when a certificate path property is set and the
                // provider is PostgresMD; every other case falls through to the plain URL below.
                String postgresMDRCertPath = System.getProperty("taldadex.cluster.postgresMDRCertPath");
                if ((postgresMDRCertPath != null) && (metaDataDbProvider instanceof PostgresMD)) {
                    dbURL = ((PostgresMD) metaDataDbProvider)
                            .getJDBCSslURL(MetaDataDBOps.DBLocation, MetaDataDBOps.DBName, MetaDataDBOps.DBUname, MetaDataDBOps.DBPassword,
                                    postgresMDRCertPath);
                } else {
                    if ((metaDataDbProvider instanceof OracleMD)) {
                        String oracleMDRTrustStorePath = System.getProperty("taldadex.cluster.oracleMDRTrustStore");
                        String oracleMDRTrustStoreType = System.getProperty("taldadex.cluster.oracleMDRTrustStoreType");
                        String oracleMDRTrustStorePass = System.getProperty("taldadex.cluster.oracleMDRTrustStorePassword");

                        // For Oracle, the trust store settings are passed as EclipseLink JDBC
                        // properties only when a store type is configured. The path and password
                        // are passed as read, even if those properties are absent.
                        if (oracleMDRTrustStoreType != null) {
                            properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStore", oracleMDRTrustStorePath);
                            properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStoreType", oracleMDRTrustStoreType);
                            properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStorePassword", oracleMDRTrustStorePass);
                        }
                    }
                    dbURL = metaDataDbProvider
                            .getJDBCURL(MetaDataDBOps.DBLocation, MetaDataDBOps.DBName, MetaDataDBOps.DBUname, MetaDataDBOps.DBPassword);
                }

                properties.put("javax.persistence.jdbc.url", dbURL);
                properties.put("javax.persistence.jdbc.driver", metaDataDbProvider.getJDBCDriver());
                properties.put("eclipselink.logging.level", this.LOGGING_LEVEL);

                properties.put("eclipselink.weaving", "STATIC");
                // Each successful attempt creates its own factory. Because of getManager, this
                // normally happens once per JVM.
                EntityManagerFactory m_factory = Persistence.createEntityManagerFactory(this.PERSISTENCE_UNIT_NAME, properties);
                manager = m_factory.createEntityManager();
                return manager;
            } catch (Exception e) {
                logger.warn("Initializing EntityManager, attempt {}/{} failed", retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        // The pause is retryInterval times 100 milliseconds; for example, an
                        // interval of 10 waits one second between attempts. An interrupt during
                        // the pause rethrows the original failure, not the InterruptedException.
                        Thread.sleep(MetaDataDBOps.retryInterval * 100);
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                } else if (e instanceof PersistenceException) {
                    logger.error("Shutting down the server due to error while initializing EntityManager", e);
                    System.exit(1);
                } else {
                    logger.error("Error while initializing EntityManager", e);
                    throw e;
                }
                retryCount++;
            }
        }
    }


    /**
     * Merges a cloned copy of the record inside a transaction and returns true on commit. Returns
     * false when operations are disabled or after a final failure that does not shut the JVM down.
     * merge makes this an insert-or-update keyed on the entity identity.
     */
    public synchronized boolean store(FileMetadataExtension mObject) {
        if (!allowDbOperations) {
            return false;
        } else {
            // Merging a clone keeps the caller's object out of the shared persistence context, so
            // later changes by the caller are not tracked by the manager.
            mObject = (FileMetadataExtension) FileMetadataDBOperations.cloneObject(mObject);
            EntityTransaction txn = null;
            EntityManager m = getManager();

            int retryCount = 1;
            while (true) {
                try {
                    synchronized (m) {
                        // Clearing first drops entities cached by earlier operations on the shared
                        // manager, so the merge works against database state rather than stale
                        // copies.
                        m.clear();
                        txn = m.getTransaction();
                        txn.begin();
                        m.merge(mObject);
                        m.flush();
                        txn.commit();
                    }

                    return true;
                } catch (Exception e) {
                    synchronized (m) {
                        // The rollback runs under the same lock and only while the transaction is
                        // still active. Errors during rollback are swallowed so that the original
                        // failure drives the retry decision.
                        if ((txn != null) && (txn.isActive())) {
                            try {
                                txn.rollback();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    logger.warn("Storing OracleLineageMetadata {}, attempt {}/{} failed", mObject.getFileName(), retryCount,
                            MetaDataDBOps.maxRetries);

                    if (retryCount < MetaDataDBOps.maxRetries) {
                        try {
                            Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        } catch (InterruptedException ie) {
                            throw e;
                        }
                    } else if (e instanceof PersistenceException) {
                        logger.error("Shutting down the server due to problem storing OracleLineageMetadata: {}", mObject.getFileName(), e);
                        System.exit(1);
                    } else if ((e instanceof DatabaseException) && ((DatabaseException) e).getInternalException() instanceof SQLNonTransientConnectionException) {
                        logger.error("Shutting down the server due to problem storing OracleLineageMetadata: {}", mObject.getFileName(), e);
                        System.exit(1);
                    } else {
                        logger.error("Problem storing OracleLineageMetadata: {}", mObject.getFileName(), e);
                        // break leaves the retry loop and falls through to return false.
                        break;
                    }
                    retryCount++;
                }
            }
            return false;
        }
    }


    /**
     * Stores each element through the single-record store, each in its own transaction. It ignores
     * their results and returns true whenever operations are enabled, including for an empty
     * collection.
     */
    public boolean store(Collection<OracleLineageMetadata> oracleLineageMetadataExtensions) {
        if (!allowDbOperations) {
            return false;
        } else {
            for (OracleLineageMetadata extension : oracleLineageMetadataExtensions) {
                store(extension);
            }
        }
        return true;
    }


    /**
     * Finds the ORACLELINEAGE records matching the filter's parent component, component UUID and
     * distribution ID. Returns null when disabled or after a non-fatal final failure, so callers
     * must tell null apart from an empty set.
     */
    public Set<OracleLineageMetadata> query(OracleLineageMetadataFilter filter) {
        if (!allowDbOperations) {
            return null;
        } else {
            List c;
            // The name is lowercased here and compared with LOWER of the column, which makes the
            // component match case-insensitive while the UUID and distribution ID must match
            // exactly.
            String parentComponent = filter.getParentComponent().toLowerCase();
            UUID parentComponentUUID = filter.getParentComponentUUID();
            String distributionID = filter.getDistributionID();
            // Fixed to ORACLELINEAGE so that other lineage kinds stored in the same
            // FileMetadataExtension table are excluded.
            LineageType type = LineageType.ORACLELINEAGE;

            EntityManager m = getManager();

            int retryCount = 1;
            while (true) {
                try {
                    synchronized (m) {
                        m.clear();
                        String queryStr = new String("Select fme from com.alrivo.runtime.fileMetaExtension.FileMetadataExtension fme where LOWER(fme.parentComponent)= :parentComponent and fme.parentComponentUUID= :parentComponentUUID and fme.distributionID= :distributionID and fme.type= :type");
                        Query q = m.createQuery(queryStr);
                        q.setParameter("parentComponent", parentComponent);
                        q.setParameter("type", type);
                        q.setParameter("parentComponentUUID", parentComponentUUID);
                        q.setParameter("distributionID", distributionID);

                        c = q.getResultList();
                    }

                    if (c == null) {
                        return null;
                    }
                    // A HashSet drops duplicates by equals and does not keep the database order.
                    Set<OracleLineageMetadata> mObjects = new HashSet(c);
                    return mObjects;
                } catch (Exception e) {
                    logger.warn("Querying OracleLineageMetadata, attempt {}/{} failed", retryCount, MetaDataDBOps.maxRetries);
                    if (retryCount < MetaDataDBOps.maxRetries) {
                        try {
                            Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        } catch (InterruptedException ie) {
                            throw e;
                        }
                    } else if (e instanceof PersistenceException) {
                        logger.error("Shutting down the server due to problem querying OracleLineageMetadata", e);
                        System.exit(1);
                    } else if ((e instanceof DatabaseException) && ((DatabaseException) e).getInternalException() instanceof SQLNonTransientConnectionException) {
                        logger.error("Shutting down the server due to problem querying OracleLineageMetadata", e);
                        System.exit(1);
                    } else {
                        logger.error("Problem querying OracleLineageMetadata", e);
                        return null;
                    }
                    retryCount++;
                }
            }
        }
    }


    /**
     * Builds a JPQL trail query from whichever filter values are present and returns up to limit
     * records in creation-time order. Like the other query method, it returns null when disabled
     * or after a non-fatal final failure.
     */
    public Set<OracleLineageMetadata> query(OracleLineageTrailFilter filter) {
        if (!allowDbOperations) {
            return null;
        } else {
            List c;

            // Lowercased to match LOWER(fme.parentComponent); status is treated the same way
            // below, when present.
            String componentName = filter.getComponentName().toLowerCase();
            String startTime = filter.getStartTime();
            String endTime = filter.getEndTime();
            String status = filter.getStatus();
            Integer limit = filter.getLimit();
            Long startTimeStamp = null;
            Long endTimeStamp = null;
            boolean isDescending = filter.isDescending();
            UUID uuid = filter.getUuid();
            if (status != null) {
                status = status.toLowerCase();
            }

            EntityManager m = getManager();

            // Each optional clause is appended under the same null test used later to bind its
            // parameter. The two tests must stay paired, because binding a parameter that is
            // absent from the query, or leaving one unbound, makes the query fail.
            StringBuilder sb = new StringBuilder("Select fme from com.alrivo.runtime.fileMetaExtension.FileMetadataExtension fme where LOWER(fme.parentComponent)= :componentName");

            if (startTime != null) {
                startTimeStamp = FileMetadataDBOperations.getTimeStampFromDate(startTime);
                sb.append(" and fme.externalFileCreationTime>= :startTimeStamp");
            }
            // The end date is shifted by FileMetadataDBOperations.moveToNextDay before conversion,
            // and the bound is inclusive (<=).
            if (endTime != null) {
                endTime = FileMetadataDBOperations.moveToNextDay(endTime);
                endTimeStamp = FileMetadataDBOperations.getTimeStampFromDate(endTime);
                sb.append(" and fme.externalFileCreationTime<= :endTimeStamp");
            }
            if (uuid != null) {
                sb.append(" and fme.parentComponentUUID= :uuid");
            }
            if (status != null) {
                sb.append(" and LOWER(fme.status)= :status");
            }
            if (isDescending) {
                sb.append(" order by fme.externalFileCreationTime DESC");
            } else {
                sb.append(" order by fme.externalFileCreationTime ASC");
            }

            // The query text is built once, outside the loop, so each retry reuses the same string
            // and only rebinds the parameters.
            int retryCount = 1;
            while (true) {
                try {
                    synchronized (m) {
                        m.clear();
                        String queryStr = new String(sb);
                        Query q = m.createQuery(queryStr);
                        q.setParameter("componentName", componentName);
                        if (startTime != null) {
                            q.setParameter("startTimeStamp", startTimeStamp);
                        }
                        if (endTime != null) {
                            q.setParameter("endTimeStamp", endTimeStamp);
                        }
                        if (uuid != null) {
                            q.setParameter("uuid", uuid);
                        }
                        if (status != null) {
                            q.setParameter("status", status);
                        }
                        // The limit is unboxed to an int for setMaxResults, so the filter has to
                        // supply one.
                        c = q.setMaxResults(limit).getResultList();
                    }

                    if (c == null) {
                        return null;
                    }
                    // A LinkedHashSet keeps the ascending or descending creation-time order
                    // produced by the query.
                    Set<OracleLineageMetadata> mObjects = new LinkedHashSet(c);
                    return mObjects;
                } catch (Exception e) {
                    logger.warn("Querying OracleLineageMetadata, attempt {}/{} failed", retryCount, MetaDataDBOps.maxRetries);
                    if (retryCount < MetaDataDBOps.maxRetries) {
                        try {
                            Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        } catch (InterruptedException ie) {
                            throw e;
                        }
                    } else if (e instanceof PersistenceException) {
                        logger.error("Shutting down the server due to problem querying OracleLineageMetadata", e);
                        System.exit(1);
                    } else if ((e instanceof DatabaseException) && ((DatabaseException) e).getInternalException() instanceof SQLNonTransientConnectionException) {
                        logger.error("Shutting down the server due to problem querying OracleLineageMetadata", e);
                        System.exit(1);
                    } else {
                        logger.error("Problem querying OracleLineageMetadata", e);
                        return null;
                    }
                    retryCount++;
                }
            }
        }
    }


    /**
     * Bulk-deletes every record with the given parent component UUID in one transaction. Returns
     * true only when at least one row was removed, so deleting nothing returns false, the same
     * result as a handled failure.
     */
    public boolean removeFileMetadata(UUID parentComponentUUID) {
        if (!allowDbOperations) {
            return false;
        } else {
            EntityManager m = getManager();
            EntityTransaction txn = null;
            Integer deleteCount = Integer.valueOf(0);

            int retryCount = 1;
            while (true) {
                try {
                    String deleteStr = new String("Delete from com.alrivo.runtime.fileMetaExtension.FileMetadataExtension fme where fme.parentComponentUUID= :parentComponentUUID");
                    synchronized (m) {
                        // A JPQL bulk delete bypasses the persistence context, so clearing it
                        // first keeps already-deleted entities from lingering in the shared
                        // manager.
                        m.clear();
                        txn = m.getTransaction();
                        txn.begin();
                        Query dq = m.createQuery(deleteStr);
                        dq.setParameter("parentComponentUUID", parentComponentUUID);
                        deleteCount = Integer.valueOf(dq.executeUpdate());
                        m.flush();
                        txn.commit();
                    }
                    return deleteCount.intValue() > 0;
                } catch (Exception e) {
                    synchronized (m) {
                        if ((txn != null) && (txn.isActive())) {
                            try {
                                txn.rollback();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    logger.warn("Deleting OracleLineageMetadata for {}, attempt {}/{} failed", parentComponentUUID, retryCount, MetaDataDBOps.maxRetries);
                    if (retryCount < MetaDataDBOps.maxRetries) {
                        try {
                            Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        } catch (InterruptedException ie) {
                            throw e;
                        }
                    } else if (e instanceof PersistenceException) {
                        logger.error("Shutting down the server due to problem deleting OracleLineageMetadata for : {}", parentComponentUUID, e);
                        System.exit(1);
                    } else if ((e instanceof DatabaseException) && ((DatabaseException) e).getInternalException() instanceof SQLNonTransientConnectionException) {
                        logger.error("Shutting down the server due to problem deleting OracleLineageMetadata for : {}", parentComponentUUID, e);
                        System.exit(1);
                    } else {
                        logger.error("Problem deleting OracleLineageMetadata for : {}", parentComponentUUID, e);
                        return false;
                    }
                    retryCount++;
                }
            }
        }
    }

    /**
     * The property check is case-insensitive and defaults to false. When the property is on, it
     * also sets the file lineage tracking property to true for the whole JVM.
     */
    private boolean allowOracleLineageMetadataDbOperations() {
        String flag = System.getProperty("taldadex.cluster.trackOracleLineageMetadata", "false");
        if (flag.equalsIgnoreCase("true")) {
            System.setProperty("taldadex.cluster.trackFileLineageMetadata", "true");
            return true;
        }
        return false;
    }
}
