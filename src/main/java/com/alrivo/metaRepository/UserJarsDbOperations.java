/*
 * Stores, looks up and deletes UserDefinedJar records in a relational metadata database through
 * one JPA EntityManager shared by every instance. Connection settings live in static fields that
 * getUserJarsDBInstance or the four-argument constructor fill in. getManager builds the manager
 * from them on first use, so they must be set before any database call. Each operation takes the
 * manager's monitor, clears its persistence context, then runs one JPQL query or merge. On failure
 * it rolls back any open transaction, sleeps and retries up to MetaDataDBOps.maxRetries attempts
 * before rethrowing.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.JarType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.userJars.UserDefinedJar;
import com.alrivo.uuid.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserJarsDbOperations {
    
    private static final Logger logger = LogManager.getLogger( UserJarsDbOperations.class );
    /**
     * Persistence unit name passed to Persistence.createEntityManagerFactory; it must match a unit
     * defined in the persistence configuration.
     */
    private static String PERSISTENCE_UNIT_NAME = "UserJarsMetadataStore";
    /**
     * EclipseLink log level passed as eclipselink.logging.level, so only severe provider messages
     * are logged.
     */
    private static String LOGGING_LEVEL = "SEVERE";

    /**
     * Connection settings shared by all instances; initManager reads them only when the shared
     * manager is first built, so later changes do not affect an existing manager.
     */
    protected static String DBLocation=null, DBName=null, DBUname=null, DBPassword=null;
    
    /**
     * Single manager shared across threads and instances; volatile so the double-checked null test
     * in getManager sees a fully built manager. Callers lock on it because an EntityManager is not
     * thread-safe.
     */
    private static volatile EntityManager entityManager = null;
    
    /**
     * Leaves the static connection settings untouched, so it relies on values already set
     * elsewhere.
     */
    public UserJarsDbOperations() {
        
    }
    
    /**
     * Although written through this, each assignment sets the shared static fields, so the last
     * instance constructed decides the settings for a manager not yet created.
     */
    public UserJarsDbOperations(String DBLocation,String DBName,String DBUname,String DBPassword) {
        this.DBLocation =  DBLocation;
        this.DBName = DBName;
        this.DBUname = DBUname;
        this.DBPassword = DBPassword;
    }
    
    /**
     * Returns null when no cluster name is available. Otherwise it reads the repository location,
     * name, user and password from the initializer stored under the cluster name and builds an
     * instance, which also overwrites the static settings. The map must hold an entry for that
     * name, since the initializer is used without a null check.
     */
    public static UserJarsDbOperations getUserJarsDBInstance(Map<String, MetaInfo.Initializer> map) {
        String clusterName = HazelcastSingleton.getClusterName();
        if (clusterName != null) {
            MetaInfo.Initializer initializer = map.get(clusterName); 
            
            String DBName = initializer.getMetaDataRepositoryDBname();
            String DBLocation = initializer.getMetaDataRepositoryLocation();
            String DBUname = initializer.getMetaDataRepositoryUname();
            String DBPassword = initializer.getMetaDataRepositoryPass();
            return new UserJarsDbOperations(DBLocation,DBName,DBUname,DBPassword);
        }
        return null;
    }
    
    /**
     * entity manager used to access the persistent storage
     */
    public static synchronized EntityManager getManager() {
        // Double-checked creation: only one thread runs initManager and later calls return the
        // cached manager. If initManager throws, the field stays null and the next call tries
        // again.
        if (entityManager == null) {
            synchronized (FileMetadataDBOperations.class) {
                if (entityManager == null) {
                    entityManager = initManager();
                }
            }
        }
        return entityManager;
    }
    
    /**
     * Method initializes entity manager
     */
    private static EntityManager initManager() {
        // Attempts count from 1; each failed attempt waits MetaDataDBOps.retryInterval * 100 ms,
        // and the failure of attempt maxRetries is rethrown. For example, with maxRetries 3 and
        // retryInterval 10, an unreachable database is tried three times with two 1000 ms pauses.
        int retryCount = 1;
        while (true) {
            try {
                // Properties are rebuilt on each attempt and override those declared in the
                // persistence unit.
                Map<String, Object> properties = new HashMap<String, Object>();

                MetaDataDbProvider metaDataDbProvider = Server.getMetaDataDBProviderDetails();
                properties.put("javax.persistence.jdbc.user", DBUname);
                properties.put("javax.persistence.jdbc.password", DBPassword);
                
                // A Postgres provider with this system property set gets an SSL JDBC URL built
                // with the certificate path; every other case uses the provider's plain URL.
                String postgresCertPath = System.getProperty("taldadex.cluster.postgresMDRCertPath");
                if(postgresCertPath != null && metaDataDbProvider instanceof PostgresMD) {
                    properties.put("javax.persistence.jdbc.url", ((PostgresMD)metaDataDbProvider).getJDBCSslURL(DBLocation, DBName, DBUname, DBPassword, postgresCertPath));
                } else {
                    // For Oracle, trust-store settings reach the JDBC driver through EclipseLink's
                    // eclipselink.jdbc.property prefix, and only when a trust-store type is
                    // configured.
                    if (metaDataDbProvider instanceof OracleMD) {
                        String oracleMDRTrustStorePath = System.getProperty("taldadex.cluster.oracleMDRTrustStore");
                        String oracleMDRTrustStoreType = System.getProperty("taldadex.cluster.oracleMDRTrustStoreType");
                        String oracleMDRTrustStorePass = System.getProperty("taldadex.cluster.oracleMDRTrustStorePassword");
                        if (oracleMDRTrustStoreType != null) {
                            properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStore", oracleMDRTrustStorePath);
                            properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStoreType", oracleMDRTrustStoreType);
                            properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStorePassword", oracleMDRTrustStorePass);
                        }
                    }
                    properties.put("javax.persistence.jdbc.url", metaDataDbProvider.getJDBCURL(DBLocation, DBName, DBUname, DBPassword));
                }                    
                properties.put("javax.persistence.jdbc.driver", metaDataDbProvider.getJDBCDriver());
                properties.put("eclipselink.logging.level", LOGGING_LEVEL);        
                // Static weaving means entity classes are expected to be woven at build time
                // rather than by an agent at runtime.
                properties.put("eclipselink.weaving", "STATIC");
                // Any exception while building the properties, the factory or the manager is
                // handled by the retry below.
                EntityManagerFactory m_factory= Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME, properties);         
                return m_factory.createEntityManager();
            } catch (Exception e) {
                logger.warn("Initializing EntityManager, attempt {}/{} failed", retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        // Interruption ends retrying and rethrows the original database failure,
                        // not the InterruptedException.
                        Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        retryCount++;
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                } else {
                    logger.error("Error while initializing EntityManager", e);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Deep-copies the jar by writing it with Java serialization into memory and reading it back,
     * so the copy shares no object graph with the caller's jar. An IOException or
     * ClassNotFoundException in either step makes it return null instead of throwing.
     */
    public static Object cloneObject(UserDefinedJar obj) {
        byte[] b;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.close();
            b = bos.toByteArray();
        } catch (IOException e) {
            b =  null;
        }
        
        Object retObj = null;
        if(b != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            try {
                ObjectInputStream ois = new ObjectInputStream(bis);
                retObj = ois.readObject();
            } catch (ClassNotFoundException | IOException e) {
                retObj = null;
            }
        }
        return retObj;
    }
    
    /**
     * Persists a copy of the jar, so the caller's object never becomes attached to the shared
     * manager. merge inserts the copy or updates the row with the same identity, and flush plus
     * commit write it before true is returned; after maxRetries failed attempts the last exception
     * propagates rather than false being returned.
     */
    public synchronized boolean store(UserDefinedJar jar) {
        EntityTransaction txn = null;
        jar = (UserDefinedJar) cloneObject(jar);
        EntityManager m = UserJarsDbOperations.getManager();
        int retryCount = 1;
        while (true) {
            try {
                synchronized (m) {
                    // Clearing first drops entities left from earlier calls so merge compares
                    // against database state, not stale cached copies.
                    m.clear();
                    txn = m.getTransaction();
                    txn.begin();
                    m.merge(jar);
                    m.flush();
                    txn.commit();
                }
                return true;
            } catch (Exception e) {
                // The open transaction must be rolled back before the next attempt calls begin,
                // which fails while one is still active; rollback errors are ignored so the
                // original failure is what gets reported.
                synchronized (m) {
                    if (txn != null && txn.isActive()) {
                        try {
                            txn.rollback();
                        } catch (Exception txe) {
                            // ignore
                        }
                    }
                }
                logger.warn("Storing jar object {}, attempt {}/{} failed", jar.getFileName(), retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        retryCount++;
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                } else {
                    logger.error("Problem storing jar object {}", jar.getFileName(), e);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Returns every jar of the given type in the order the query returns them. No matches give an
     * empty set; null is returned only if the provider hands back a null list.
     */
    public Set<UserDefinedJar> getAllUserDefinedJars(JarType type) {   
        Set<UserDefinedJar> result = null;
        int retryCount = 1;
        while (true) {
            try {
                if (logger.isDebugEnabled()){
                    logger.debug("Load All User Defined Jars");
                }
                
                EntityManager manager = UserJarsDbOperations.getManager();
                synchronized (manager) {
                    // Clearing makes the query load current rows instead of reusing entities
                    // cached by earlier calls.
                    manager.clear();
                    String query = "Select w from com.alrivo.runtime.userJars.UserDefinedJar w where w.type= :type";
                    Query q = manager.createQuery(query);
                    q.setParameter("type", type);
                    List<?> resultList = q.getResultList();
                    if(resultList != null) {
                        if (logger.isDebugEnabled()){
                            logger.debug("Found " + resultList.size() + " user defined jars in Database.");
                        }
                        result = new LinkedHashSet<UserDefinedJar>();
                        for(Object o : resultList) {
                            result.add((UserDefinedJar)o);
                        }
                    } else {
                        if (logger.isDebugEnabled()){
                            logger.debug("No User Defined Jars found in Database.");
                        }
                    }
                    return result;
                }
            } catch (Exception e) {
                logger.warn("Querying User Defined Jars, attempt {}/{} failed", retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        retryCount++;
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                } else {
                    logger.error("Problem querying User Defined Jars", e);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Looks up jars of the filter's type, defaulting to OPENPROCESSOR, that match the file name,
     * the UUID, or both when both are set. A null filter, or one with neither name nor UUID,
     * returns null without querying. For example, a filter with a name and a null UUID produces a
     * query with only the type and fileName conditions.
     */
    public Set<UserDefinedJar> query(JarFilter filter) {
        if (filter == null) {
            return null;
        }
        
        List<UserDefinedJar> resultList =  null;
        String fileName = filter.getJarName();
        UUID uuid = filter.getUuid();
        JarType type = filter.getType();
        if(type == null) {
            type = JarType.OPENPROCESSOR;
        }
        
        if(fileName == null && uuid == null) {
            logger.info("Filter for querying user defined jars is set to null. Please pass atleast uuid or jarName in the filter");
            return null;
        }
        
        EntityManager m = UserJarsDbOperations.getManager();
        
        // The JPQL text is assembled once, before the retry loop, and each attempt binds only the
        // parameters whose conditions were appended.
        StringBuilder sb = new StringBuilder("Select w from com.alrivo.runtime.userJars.UserDefinedJar w where type= :type");
        if (fileName != null) {
            sb.append(" and w.fileName= :fileName");
        }
        if(uuid != null) {
            sb.append(" and w.uuid=: uuid");
        }
        
        int retryCount = 1;
        while (true) {
            try {
                synchronized (m) {
                    m.clear();
                    String queryStr = new String(sb);
                    Query q = m.createQuery(queryStr);
                    q.setParameter("type", type);
                    if(uuid != null) {
                        q.setParameter("uuid", uuid);
                    }
                    if (fileName != null) {
                        q.setParameter("fileName", fileName);
                    }
                    resultList = q.getResultList();
                    
                    // A HashSet drops duplicate entities and does not keep the query's order.
                    return resultList == null ? null : new HashSet<UserDefinedJar>(resultList);
                }
            } catch (Exception e) {
                logger.warn("Querying User Defined Jars, attempt {}/{} failed", retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        retryCount++;
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                } else {
                    logger.error("Problem querying User Defined Jars", e);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Returns the first jar of the given type, OPENPROCESSOR when null, with that UUID, or null
     * when none matches. With a null UUID the condition is left out, so any jar of that type may
     * come back.
     */
    public UserDefinedJar getJarsByUUID(UUID uuid, JarType type) {
        if(type == null) {
            type = JarType.OPENPROCESSOR;
        }
        
        List<UserDefinedJar> resultList =  null;
        EntityManager m = UserJarsDbOperations.getManager();
        
        StringBuilder sb = new StringBuilder("Select w from com.alrivo.runtime.userJars.UserDefinedJar w where type= :type");
        if(uuid != null) {
            sb.append(" and w.uuid=: uuid");
        }
        int retryCount = 1;
        while (true) {
            try {
                synchronized (m) {
                    m.clear();
                    String queryStr = new String(sb);
                    Query q = m.createQuery(queryStr);
                    q.setParameter("type", type);
                    if(uuid != null) {
                        q.setParameter("uuid", uuid);
                    }
                    resultList = q.getResultList();
                    if(resultList == null || resultList.size() == 0) {
                        return null;
                    }
                    return resultList.get(0); //TO DO: can't do this. this return is guaranteed to be any one
                }
            } catch (Exception e) {
                logger.warn("Querying User Defined Jar {}, attempt {}/{} failed", uuid, retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        retryCount++;
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                } else {
                    logger.error("Problem querying User Defined Jar {}", uuid, e);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Returns the first jar of the given type, OPENPROCESSOR when null, with that file name, or
     * null when none matches. With a null name the condition is left out, so any jar of that type
     * may come back.
     */
    public UserDefinedJar getJarsByName(String fileName, JarType type) {
        List<UserDefinedJar> resultList =  null;
        if(type == null) {
            type = JarType.OPENPROCESSOR;
        }
        EntityManager m = UserJarsDbOperations.getManager();
        
        StringBuilder sb = new StringBuilder("Select w from com.alrivo.runtime.userJars.UserDefinedJar w where w.type= :type");
        if (fileName != null) {
            sb.append(" and w.fileName= :fileName");
        }
        int retryCount = 1;
        while (true) {
            try {
                synchronized (m) {
                    m.clear();
                    String queryStr = new String(sb);
                    Query q = m.createQuery(queryStr);
                    q.setParameter("type", type);
                    if (fileName != null) {
                        q.setParameter("fileName", fileName);
                    }
                    resultList = q.getResultList();
                    if(resultList == null || resultList.size() == 0) {
                        return null;
                    } 
                    return resultList.get(0); //TO DO: can't do this, this return is guaranteed to be any one
                }
            } catch (Exception e) {
                logger.warn("Querying User Defined Jar {}, attempt {}/{} failed", fileName, retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        retryCount++;
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                } else {
                    logger.error("Problem querying User Defined Jar {}", fileName, e);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Deletes every jar row with this UUID in one bulk JPQL delete and returns true when at least
     * one row was removed. Zero rows is a normal false result; only exceptions trigger a retry.
     */
    public boolean removeUserJarByUUID(UUID uuid) {
        EntityManager m = UserJarsDbOperations.getManager();
        EntityTransaction txn = null;
        Integer deleteCount = 0;
        int retryCount = 1;
        while (true) {
            try {
                String deleteStr = "Delete from com.alrivo.runtime.userJars.UserDefinedJar w where w.uuid= :uuid";
                synchronized (m) {
                    // Bulk deletes bypass the persistence context, so clearing it keeps removed
                    // entities from being served from cache by later lookups.
                    m.clear();
                    txn = m.getTransaction();
                    txn.begin();
                    Query dq = m.createQuery(deleteStr);
                    dq.setParameter("uuid", uuid);
                    deleteCount = dq.executeUpdate();
                    m.flush();
                    txn.commit();
                    return deleteCount > 0 ? true : false;
                }
            } catch (Exception e) {
                synchronized (m) {
                    if (txn != null && txn.isActive()) {
                        try {
                            txn.rollback();
                        } catch (Exception txe) {
                            // ignore
                        }
                    }
                }
                logger.warn("Removing User Defined Jar {}, attempt {}/{} failed", uuid, retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        retryCount++;
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                } else {
                    logger.error("Problem removing User Defined Jar {}", uuid, e);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Deletes the jars matching both file name and type; null for either returns false without
     * touching the database. Otherwise it follows the same transaction, rollback and retry steps
     * as removeUserJarByUUID.
     */
    public boolean removeUserJarByName(String fileName, JarType type) {
        if(fileName == null || type == null) {
            return false;
        }
        
        EntityManager m = UserJarsDbOperations.getManager();
        EntityTransaction txn = null;
        Integer deleteCount = 0;
        int retryCount = 1;
        while (true) {
            try {
                String deleteStr = "Delete from com.alrivo.runtime.userJars.UserDefinedJar w where w.fileName= :fileName and w.type= :type";
                synchronized (m) {
                    m.clear();
                    txn = m.getTransaction();
                    txn.begin();
                    Query dq = m.createQuery(deleteStr);
                    dq.setParameter("fileName", fileName);
                    dq.setParameter("type", type);
                    deleteCount = dq.executeUpdate();
                    m.flush();
                    txn.commit();
                    return deleteCount > 0 ? true : false;
                }
            } catch (Exception e) {
                synchronized (m) {
                    if (txn != null && txn.isActive()) {
                        try {
                            txn.rollback();
                        } catch (Exception txe) {
                            // ignore
                        }
                    }
                }
                logger.warn("Removing User Defined Jar {}, attempt {}/{} failed", fileName, retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        Thread.sleep(MetaDataDBOps.retryInterval * 100);
                        retryCount++;
                    } catch (InterruptedException ie) {
                        throw e;
                    }
                } else {
                    logger.error("Problem removing User Defined Jar {}", fileName, e);
                    throw e;
                }
            }
        }
    }
}
