/*
 * Builds one JPA EntityManager for the "DDLHistory" persistence unit and runs persist, query and
 * bulk-update work against it. The manager is created lazily on the first getManager call. Its
 * connection settings come from the metadata repository Initializer that is kept in a Hazelcast
 * map, and it is then shared by every instance through a static field. Each operation locks on
 * that shared manager, clears its persistence context and does its work. A failed attempt is
 * retried up to MetaDataDBOps.maxRetries times, sleeping retryInterval*100 milliseconds between
 * attempts. The operations differ in what they do once the attempts run out.
 */
package com.taldadex.cddl.persistance;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetaDataDbProvider;
import com.alrivo.metaRepository.OracleMD;
import com.alrivo.metaRepository.PostgresMD;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DDLHistoryDBOperations {
	
	private static Logger logger = LogManager.getLogger(DDLHistoryDBOperations.class);
	/**
	 * Starts as null, is set once by getManager and is then used by all threads. Because it is
	 * volatile, the first null check sees a manager that another thread has fully published.
	 */
	private static volatile EntityManager entityManager;
	/**
	 * The unit name passed to Persistence.createEntityManagerFactory. JPA needs a persistence unit
	 * of this name to be defined for the factory to be built.
	 */
	private static String DDL_HISTORY_PERSISTENCE_UNIT_NAME = "DDLHistory";
	
	/**
	 * Gives a new object on each call. Instances have no fields of their own and all work through
	 * the static manager, so they behave alike.
	 */
	public static DDLHistoryDBOperations getDDLHistoryDBOpInstance(){
		
		return new DDLHistoryDBOperations();
	}
	
	/**
	 * The static synchronized modifier already makes callers take turns on the class lock. The
	 * inner block also takes the DDLHistoryPersistanceManager class lock before it checks again
	 * and, if the manager is still null, initializes it.
	 */
	public static synchronized EntityManager getManager()
    {
        if (entityManager == null)
        {
            synchronized (DDLHistoryPersistanceManager.class)
            {
                if (entityManager == null) {
                    entityManager = initManager();
                }
            }
        }

        return entityManager; 
    }
	
	 @SuppressWarnings({ "rawtypes", "unchecked" })
		private static EntityManager initManager() {
	        // Counts attempts from 1. The loop ends only by returning a manager, by throwing, or
	        // by System.exit.
	        int retryCount = 1;
	        while (true) {
	            try {
	            	Map<String, Object> properties = new HashMap();
	             	// Looks up the Initializer stored under this cluster's name in "#startUpMap".
	             	// If there is no entry, initializer is null, the next line throws, and that
	             	// counts as a failed attempt.
	             	Map<String, MetaInfo.Initializer> map = (HazelcastSingleton.get()).getMap("#startUpMap");
	                String clusterName = HazelcastSingleton.getClusterName();
	                MetaInfo.Initializer initializer = map.get(clusterName);
	                String DBName = initializer.getMetaDataRepositoryDBname();
	                String DBLocation = initializer.getMetaDataRepositoryLocation();
	                String DBUname = initializer.getMetaDataRepositoryUname();
	                String DBPassword = initializer.getMetaDataRepositoryPass();
	                EntityManagerFactory m_factory = null;
	                MetaDataDbProvider metaDataDbProvider = Server.getMetaDataDBProviderDetails();
	                properties.put("javax.persistence.jdbc.user", DBUname);
	                properties.put("javax.persistence.jdbc.password", DBPassword);
	                
	            	String dbURL;
					String postgresMDRCertPath = System.getProperty("taldadex.cluster.postgresMDRCertPath");
	                // The SSL URL is used only when the Postgres certificate path property is set
	                // and the provider is PostgresMD. Every other provider gets the plain URL from
	                // getJDBCURL.
	                if (postgresMDRCertPath != null && metaDataDbProvider instanceof PostgresMD) {
	                	dbURL = ((PostgresMD) metaDataDbProvider).getJDBCSslURL(DBLocation, DBName, DBUname, DBPassword, postgresMDRCertPath);
	                } else {
	                	if (metaDataDbProvider instanceof OracleMD) {
							String oracleMDRTrustStorePath = System.getProperty("taldadex.cluster.oracleMDRTrustStore");
							String oracleMDRTrustStoreType = System.getProperty("taldadex.cluster.oracleMDRTrustStoreType");
							String oracleMDRTrustStorePass = System.getProperty("taldadex.cluster.oracleMDRTrustStorePassword");
							// Oracle trust-store settings are added only when the trust-store type
							// property is set. Path and password are passed through exactly as
							// read.
							if (oracleMDRTrustStoreType != null) {
								properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStore", oracleMDRTrustStorePath);
								properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStoreType", oracleMDRTrustStoreType);
								properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStorePassword", oracleMDRTrustStorePass);
							}
						}
						dbURL = metaDataDbProvider.getJDBCURL(DBLocation, DBName, DBUname, DBPassword);
	                }
	                properties.put("javax.persistence.jdbc.url",dbURL);
	                properties.put("javax.persistence.jdbc.driver", metaDataDbProvider.getJDBCDriver());
	                properties.put("eclipselink.logging.level", "SEVERE");
	                properties.put("eclipselink.weaving", "STATIC");
	                // A new factory is built on every successful attempt, and only the manager it
	                // creates is kept.
	                m_factory = Persistence.createEntityManagerFactory(DDL_HISTORY_PERSISTENCE_UNIT_NAME,properties);
	                return m_factory.createEntityManager();
	            } catch (Exception e) {
	                logger.warn("Initializing EntityManager, attempt {}/{} failed",retryCount, MetaDataDBOps.maxRetries);
	                if (retryCount < MetaDataDBOps.maxRetries) {
	                    try {
	                        // The pause is retryInterval*100 milliseconds, so a retryInterval of 5
	                        // gives 500 ms.
	                        Thread.sleep(MetaDataDBOps.retryInterval*100);
	                    } catch (InterruptedException ie) {
	                        // On interrupt, the original failure is rethrown instead of the
	                        // InterruptedException.
	                        throw e; // Stop persistence manager creation process.
	                    }
	                } else {
	                	// After the last attempt, a PersistenceException ends the JVM with status
	                	// 1. Any other exception is rethrown to the getManager caller.
	                	if(!(e instanceof PersistenceException)){
	                		logger.error("Error while initializing EntityManager", e);
	                		throw e; // Stop persistence manager creation process.
	                	}else{
	                		logger.error("Shutting down the server due to error while initializing EntityManager", e);
	                		System.exit(1);
	                	}
		            }
	            }
	            retryCount++;
	        }
	    }
	    
    /**
     * Accepts either a single entity or a List of entities. All list elements are persisted in one
     * transaction, so they commit together or not at all. The method is synchronized on this
     * instance and also locks the shared manager, so it cannot overlap with the other operations'
     * work on that manager.
     */
    public synchronized void persist(Object o) {
        if (o == null) {
            throw new IllegalArgumentException("Cannot persist null object");
        }
        // Timestamps are read only when trace logging is enabled. T1 is taken once before the
        // loop, so the logged time includes any retries.
        long T1 = 0, T2 = 0;
        if (logger.isTraceEnabled()) {
            T1 = System.currentTimeMillis();
        }
        // Set to the list size for a List, so an empty list logs 0 inserts and commits an empty
        // transaction.
        int noofinserts = 1;
        EntityTransaction txn = null;
        EntityManager manager = getManager();
        int retryCount = 1;
        while (true) {
            try {
                synchronized (manager) {
                    // Detaches entities left managed by earlier calls or attempts, so each attempt
                    // starts with an empty context.
                    manager.clear();
                    txn = manager.getTransaction();

                    txn.begin();
                    if (o instanceof List) {
                        noofinserts = ((List<?>) o).size();
                        for (Object e : (List<?>) o) {
                            try {
                                manager.persist(e);
                            } catch (Exception ex) {
                                logger.error("Error persisting object : {}",e.getClass().getCanonicalName(), ex);
                                throw ex;
                            }
                        }
                    } else {
                        try {
                            manager.persist(o);
                        } catch (Exception ex) {
                        	logger.error("Error persisting object : {}",o.getClass().getCanonicalName(), ex);
                            throw ex;
                        }
                    }
                    txn.commit();
                    if (logger.isTraceEnabled()) {
                        T2 = System.currentTimeMillis();
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace("Inserted {} to DDL Lineage table and time taken : {} milliseconds",noofinserts,(T2 - T1));
                    }
                }
                return;
            } catch (Exception e) {
                // Rolls back only a transaction that is still active. A failure during rollback is
                // ignored so the retry logic still runs.
                if (txn != null && txn.isActive()) {
                    try {
                        txn.rollback();
                    } catch (Exception ex) {
                        /* Ignore transaction roll back error and proceed with retry. */ }
                }
                logger.warn("Writing DDL Lineage data, attempt {}/{} failed",retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        Thread.sleep(MetaDataDBOps.retryInterval*100);
                    } catch (InterruptedException ie) {
                        throw e; // Stop persistence.
                    }
                } else {
                    // After the last attempt the write is dropped with a warning and the method
                    // returns normally, so callers get no exception.
                    logger.warn("Unable to write DDL Lineage data (non fatal) - {} ", () -> e.getMessage());
                    return;
                }
            }
            retryCount++;
        }
    }
    
    /**
     * Runs a JPQL select with named parameters and returns the result list. A null params map
     * binds nothing. A maxResults of null, 0 or less means no limit, while 10 caps the list at ten
     * rows.
     */
    public List<?> runQuery(String query, Map<String, Object> params, Integer maxResults) {
        List<?> queryResults = null;
        EntityManager manager = getManager();
        int retryCount = 1;
        while (true) {
            try {
                synchronized (manager) {
                    manager.clear();
                    Query q = manager.createQuery(query);
                    if (maxResults != null && maxResults > 0) {
                        q.setMaxResults(maxResults);
                    }
                    if (params != null) {
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            q.setParameter(entry.getKey(), entry.getValue());
                        }
                    }
                    queryResults = q.getResultList();
                }
                break;
            } catch (IllegalArgumentException e) {
                logger.error("Problem running query {} with params {}", query, params, e);
                throw e;
            } catch (Exception e) {
                logger.warn("Query DDL history {}, attempt {}/{} failed",retryCount, MetaDataDBOps.maxRetries);
                if (retryCount < MetaDataDBOps.maxRetries) {
                    try {
                        Thread.sleep(MetaDataDBOps.retryInterval*100);
                    } catch (InterruptedException ie) {
                        throw e; // Stop current query.
                    }
                } else {
                    // After the last attempt the failure is rethrown to the caller, unlike
                    // persist, which gives up quietly.
                    logger.error("Problem querying DDL history", e);
                    throw e;
                }
            }
            retryCount++;
        }
        return queryResults;
    }
    
    /**
     * Runs a JPQL update or delete inside a transaction and returns the affected row count from
     * executeUpdate. Parameters are bound before the transaction begins.
     */
    public int executeUpdate(String queryString,Map<String,Object> params){
    	EntityManager manager = getManager();
		String key;
		EntityTransaction txn = null;
		int retryCount = 1;
		while (true) {
			try {
				synchronized (manager) {
					manager.clear();
					Query query = manager.createQuery(queryString);
					if (params != null) {
						for (Map.Entry<String, Object> entry : params.entrySet()) {
							key = entry.getKey();
							// Looks the value up again by key, which gives the same value as
							// entry.getValue().
							query.setParameter(key, params.get(key));
						}
					}
					txn = manager.getTransaction();
					txn.begin();
					int queryResults = query.executeUpdate();
					txn.commit();
					return queryResults;
				}
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						/* Ignore transaction roll back error and proceed with retry. */ }
				}
				logger.warn("Update DDL history, attempt {}/{} failed",retryCount, MetaDataDBOps.maxRetries);
				if (retryCount < MetaDataDBOps.maxRetries) {
					try {
						Thread.sleep(MetaDataDBOps.retryInterval*100);
					} catch (InterruptedException ie) {
						throw e; // Stop current query.
					}
				} else {
					// After the last attempt this returns 0, so a result of 0 can mean either that
					// no rows matched or that every attempt failed.
					logger.error("Problem updating DDL history", e);
					return 0;
				}
			}
			retryCount++;
		}
    }

}
