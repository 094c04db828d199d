/*
 * Persists and reads meta tuples through one shared JPA EntityManager, which is built lazily from
 * static connection details and the metadata DB provider. setDBDetails must run before the first
 * getManager call, because initManager reads those statics only once and the resulting manager is
 * then cached. Each data method locks the shared manager, runs one JPQL statement, and on failure
 * retries up to MetaDataDBOps.maxRetries attempts with a pause between them. After the last
 * attempt, persistence errors and non-transient connection errors exit the process, while other
 * errors make the method return false or null.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.TupleInfo;

import java.sql.SQLNonTransientConnectionException;
import java.util.HashMap;
import java.util.HashSet;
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
import org.eclipse.persistence.exceptions.DatabaseException;

public class MetaTupleDBOperations {

	private static final Logger logger = LogManager
			.getLogger(MetaTupleDBOperations.class);

	private static final String PERSISTENCE_UNIT_NAME = "MetaTupleStore";
	private static final String LOGGING_LEVEL = "SEVERE";

	/**
	 * Created during class initialisation while INSTANCE is still null, so the constructor check
	 * passes exactly once.
	 */
	private static MetaTupleDBOperations INSTANCE = new MetaTupleDBOperations();

	/**
	 * These connection details stay null until setDBDetails runs. They are read only when
	 * initManager builds the manager, so changing them afterwards does not affect a manager that
	 * already exists.
	 */
	private static String DBLocation = null;
	private static String DBName = null;
	private static String DBUname = null;
	private static String DBPassword = null;

	/**
	 * Volatile so that the double-checked locking in getManager hands other threads a fully built
	 * manager, not a partly built one.
	 */
	private static volatile EntityManager entityManager;

	/**
	 * Any construction after INSTANCE is set throws, so getInstance is the only way to reach a
	 * working instance.
	 */
	public MetaTupleDBOperations() {
		if (INSTANCE != null) {
			throw new IllegalStateException(
					"An instance of MetaTupleDBOperations already exists");
		}
	}

	public static MetaTupleDBOperations getInstance() {
		return INSTANCE;
	}

	public static void setDBDetails(String inputDBLocation, String inputDBName, String inputDBUname, String inputDBPassword){
		MetaTupleDBOperations.DBLocation = inputDBLocation;
		MetaTupleDBOperations.DBName = inputDBName;
		MetaTupleDBOperations.DBUname = inputDBUname;
		MetaTupleDBOperations.DBPassword = inputDBPassword;
	}

	/**
	 * Builds the JPA property map, creates a factory for the MetaTupleStore unit and returns a new
	 * manager from it, retrying on any exception. Connection failures often surface only when the
	 * manager is used, so this loop mainly covers failures in building the properties or the
	 * factory.
	 */
	private static EntityManager initManager() {
		int retryCount = 1;
		while (true) {
			try {
				Map<String, Object> properties = new HashMap<String, Object>();
		        MetaDataDbProvider metaDataDbProvider = com.alrivo.runtime.Server.getMetaDataDBProviderDetails();
		        
		        properties.put("javax.persistence.jdbc.user", DBUname);
		        properties.put("javax.persistence.jdbc.password", DBPassword);
		        String postgresCertPath = System.getProperty("taldadex.cluster.postgresMDRCertPath");
		        // The SSL URL is used only when the cert-path system property is set and the
		        // provider is PostgresMD. Any other provider ignores that property and gets the
		        // plain URL below.
		        if(postgresCertPath !=null && metaDataDbProvider instanceof PostgresMD) {
		            properties.put("javax.persistence.jdbc.url", ((PostgresMD)metaDataDbProvider).getJDBCSslURL(DBLocation, DBName, DBUname, DBPassword, postgresCertPath));
		        } else {
		            if(metaDataDbProvider instanceof OracleMD){
		                String oracleMDRTrustStorePath = System.getProperty("taldadex.cluster.oracleMDRTrustStore");
		                String oracleMDRTrustStoreType = System.getProperty("taldadex.cluster.oracleMDRTrustStoreType");
		                String oracleMDRTrustStorePass = System.getProperty("taldadex.cluster.oracleMDRTrustStorePassword");
		                // All three trust-store properties are added only when a trust-store type
		                // is given. The path and password may still be null at this point.
		                if(oracleMDRTrustStoreType != null) {
		                    properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStore", oracleMDRTrustStorePath);
		                    properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStoreType", oracleMDRTrustStoreType);
		                    properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStorePassword", oracleMDRTrustStorePass);
		                }
		            }		            
		            properties.put("javax.persistence.jdbc.url", metaDataDbProvider.getJDBCURL(DBLocation, DBName, DBUname, DBPassword));
		        }
		        properties.put("javax.persistence.jdbc.driver", metaDataDbProvider.getJDBCDriver());
		        properties.put("eclipselink.logging.level", LOGGING_LEVEL);
	        
		        properties.put("eclipselink.weaving", "STATIC");
                
				EntityManagerFactory m_factory = Persistence
						.createEntityManagerFactory(PERSISTENCE_UNIT_NAME,
								properties);
				// The factory is not kept; only the manager it creates is returned, and getManager
				// caches it.
				return m_factory.createEntityManager();
			} catch (Exception e) {
				logger.warn("Initializing EntityManager, attempt {}/{} failed",
						retryCount, MetaDataDBOps.maxRetries);
				if (retryCount < MetaDataDBOps.maxRetries) {
					try {
						// The pause is retryInterval times 100 milliseconds, so a retryInterval of
						// 5 waits 500 ms before the next attempt.
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException ie) {
						// An interrupt during the pause ends the retries by rethrowing the
						// original failure, not the InterruptedException.
						throw e;
					}
				} else {
					// Reached only on the final attempt. A PersistenceException stops the JVM, and
					// any other exception propagates to the getManager caller without being
					// cached.
					if (e instanceof javax.persistence.PersistenceException) {
						logger.error(
								"Shutting down the server due to error while initializing EntityManager",
								e);
						System.exit(1);
					} else {
						logger.error("Error while initializing EntityManager",
								e);
						throw e;
					}
				}
				retryCount++;
			}
		}
	}

	/**
	 * Used to get the EntityManager to interact with the DB
	 * 
	 * @return The EntityManager instance
	 */
	public static EntityManager getManager() {
		// Double-checked so that the usual path reads the volatile field without taking a lock,
		// and only the first callers race for the lock.
		if (entityManager == null) {
			// The lock is on MetaDataDBOps.class, not on this class, so creating this manager is
			// serialised with any other code that locks that class.
			synchronized (MetaDataDBOps.class) {
				if (entityManager == null) {
					entityManager = initManager();
				}
			}
		}
		return entityManager;
	}

	/**
	 * Storing externally supplied MetaTuple object
	 * 
	 * @param mTuple
	 *            The external supplied MetaTuple object
	 */
	public synchronized boolean store(TupleInfo.MetaTuple mTuple) {
		// The transaction reference is kept outside the loop so that the catch block can roll back
		// whatever the latest attempt began.
		EntityTransaction txn = null;
		int retryCount = 1;
		while (true) {
			try {
				EntityManager em = getManager();
				// The manager is static and shared, and an EntityManager is not thread-safe.
				// Locking it keeps the clear-begin-merge-commit sequence from interleaving with
				// other methods that lock the same manager.
				synchronized (em) {
					// Clearing detaches whatever earlier calls left in the persistence context, so
					// the merge below works from fresh database state.
					em.clear();

					txn = em.getTransaction();
					txn.begin();
					logger.trace("Store tuple {} = {} in DB", mTuple.getURI(),
							mTuple);
					// merge inserts or updates by identity, so storing the same tuple again
					// overwrites the row instead of failing as a duplicate.
					em.merge(mTuple);
					em.flush();
					txn.commit();
				}
				return true;
			} catch (Exception e) {
				// Rolls back only a transaction that is still active; errors from the rollback
				// itself are ignored so that the original failure drives the retry decision.
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception e1) {
					}
				}
				logger.warn("Storing tuple {}, attempt {}/{} failed",
						mTuple.getURI(), retryCount, MetaDataDBOps.maxRetries);
				// With maxRetries of 3, attempts 1 and 2 sleep and retry, and attempt 3 falls
				// through to the final classification below.
				if (retryCount < MetaDataDBOps.maxRetries) {
					try {
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException ie) {
						throw e;
					}
				} else {
					// PersistenceException is checked first. An EclipseLink DatabaseException
					// exits only when it wraps a SQLNonTransientConnectionException; otherwise the
					// failure is logged and false is returned.
					if (e instanceof javax.persistence.PersistenceException) {
						logger.error(
								"Shutting down the server due to problem storing tuple : {}",
								mTuple.getURI(), e);
						System.exit(1);
					} else if (e instanceof DatabaseException) {
						DatabaseException dbe = (DatabaseException) e;
						if (dbe.getInternalException() instanceof SQLNonTransientConnectionException) {
							logger.error(
									"Shutting down the server due to problem storing tuple : {}",
									mTuple.getURI(), e);
							System.exit(1);
						} else {
							logger.error("Problem storing tuple {}",
									mTuple.getURI(), e);
							return false;
						}
					} else {
						logger.error("Problem storing tuple {}", mTuple.getURI(),
								e);
						return false;
					}
				}
				retryCount++;
			}
		}
	}

	/**
	 * Used to drop all the MetaTuple objects for a source
	 * 
	 * @param sourceURI
	 *            The URI of the source for which the MetaTuple information
	 *            needs to be deleted
	 * 
	 * @return true, if the delete succeeded, else false
	 * 
	 */
	public synchronized boolean dropTupleBySourceURI(EntityType type,
			String sourceURI) throws MetaDataRepositoryException {
		EntityManager em = getManager();
		EntityTransaction txn = null;
		Integer deleteCount = 0;
		int retryCount = 1;
		while (true) {
			try {
				String deleteStr = null;
				// Only GENERIC_CDC and TEST_CDC map to an entity. Any other type returns false
				// before the database is touched, and no retry happens.
				switch (type) {
				case GENERIC_CDC:
					deleteStr = "DELETE FROM TupleInfo$GenericCDCTuple tab WHERE tab.sourceURI = :sourceURI";
					break;
				case TEST_CDC:
					deleteStr = "DELETE FROM TupleInfo$TestCDCTuple tab WHERE tab.sourceURI = :sourceURI";
					break;
				default:
					break;
				}
				if (deleteStr == null)
					return false;
				synchronized (em) {
					em.clear();
					txn = em.getTransaction();
					txn.begin();
					Query dq = em.createQuery(deleteStr);
					dq.setParameter("sourceURI", sourceURI);
					deleteCount = dq.executeUpdate();
					em.flush();
					txn.commit();
					// Returns true only when at least one row was removed, so a source with no
					// stored tuples yields false even though the commit succeeded.
					return (deleteCount > 0);
				}
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception e1) {
					}
				}
				logger.warn("Deleting tuple {}, attempt {}/{} failed",
						sourceURI, retryCount, MetaDataDBOps.maxRetries);
				if (retryCount < MetaDataDBOps.maxRetries) {
					try {
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException ie) {
						throw e;
					}
				} else {
					if (e instanceof javax.persistence.PersistenceException) {
						logger.error(
								"Shutting down the server due to problem deleting tuple : {}",
								sourceURI, e);
						System.exit(1);
					} else if (e instanceof DatabaseException) {
						DatabaseException dbe = (DatabaseException) e;
						if (dbe.getInternalException() instanceof SQLNonTransientConnectionException) {
							logger.error(
									"Shutting down the server due to problem deleting tuple : {}",
									sourceURI, e);
							System.exit(1);
						} else {
							logger.error("Problem deleting tuple : {}",
									sourceURI, e);
							return false;
						}
					} else {
						logger.error("Problem deleting tuple : {}", sourceURI,
								e);
						return false;
					}
				}
				retryCount++;
			}
		}
	}

	/**
	 * Queries by source URI and table name under the same lock, clear and retry scheme as store,
	 * but without a transaction because it only reads.
	 */
	public synchronized Set<TupleInfo.MetaTuple> queryMetaTupleBySourceURITableName(
			EntityType type, String sourceURI, String tableName)
			throws MetaDataRepositoryException {
		List<TupleInfo.MetaTuple> resultList = null;
		EntityManager em = getManager();
		int retryCount = 1;
		while (true) {
			try {
				synchronized (em) {
					em.clear();

					String queryStr = null;
					switch (type) {
					case GENERIC_CDC:
						queryStr = "Select tab FROM TupleInfo$GenericCDCTuple tab WHERE tab.sourceURI = :sourceURI and tab.tableName = :tableName";
						break;
					case TEST_CDC:
						queryStr = "Select tab FROM TupleInfo$TestCDCTuple tab WHERE tab.sourceURI = :sourceURI and tab.tableName = :tableName";
						break;
					default:
						break;
					}
					// For an unsupported type, resultList stays null and the method returns null.
					// A supported type with no matching rows returns an empty set.
					if (queryStr != null) {
						Query q = em.createQuery(queryStr);
						q.setParameter("sourceURI", sourceURI);
                        q.setParameter("tableName", tableName);
						resultList = q.getResultList();
					}
                    // Copying into a HashSet drops any entries that are equal by MetaTuple's
                    // equals and hashCode.
                    return resultList == null ? null : new HashSet<TupleInfo.MetaTuple>(
							resultList);
				}
			} catch (Exception e) {
				logger.warn("Querying tuple {}, attempt {}/{} failed",
						sourceURI, retryCount, MetaDataDBOps.maxRetries);
				if (retryCount < MetaDataDBOps.maxRetries) {
					try {
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException ie) {
						throw e;
					}
				} else {
					if (e instanceof javax.persistence.PersistenceException) {
						logger.error(
								"Shutting down the server due to problem querying tuple : {}",
								sourceURI, e);
						System.exit(1);
					} else if (e instanceof DatabaseException) {
						DatabaseException dbe = (DatabaseException) e;
						if (dbe.getInternalException() instanceof SQLNonTransientConnectionException) {
							logger.error(
									"Shutting down the server due to problem querying tuple : {}",
									sourceURI, e);
							System.exit(1);
						} else {
							logger.error("Problem querying tuple : {}",
									sourceURI, e);
							// After the final attempt, a failure that does not trigger an exit is
							// reported as null. Callers cannot tell it apart from an unsupported
							// type.
							return null;
						}
					} else {
						logger.error("Problem querying tuple : {}", sourceURI,
								e);
						return null;
					}
				}
				retryCount++;
			}
		}
	}

	/**
	 * Same flow as the method above, but the query binds only the sourceURI parameter.
	 */
	public synchronized Set<TupleInfo.MetaTuple> queryMetaTupleBySourceURI(
			EntityType type, String sourceURI, String tableName)
			throws MetaDataRepositoryException {
		List<TupleInfo.MetaTuple> resultList = null;
		EntityManager em = getManager();
		int retryCount = 1;
		while (true) {
			try {
				synchronized (em) {
					em.clear();

					String queryStr = null;
					switch (type) {
					case GENERIC_CDC:
						queryStr = "Select tab FROM TupleInfo$GenericCDCTuple tab WHERE tab.sourceURI = :sourceURI";
						break;
					case TEST_CDC:
						queryStr = "Select tab FROM TupleInfo$TestCDCTuple tab WHERE tab.sourceURI = :sourceURI";
						break;
					default:
						break;
					}
					if (queryStr != null) {
						Query q = em.createQuery(queryStr);
						q.setParameter("sourceURI", sourceURI);
						resultList = q.getResultList();
					}
                    return resultList == null ? null : new HashSet<TupleInfo.MetaTuple>(
							resultList);
				}
			} catch (Exception e) {
				logger.warn("Querying tuple {}, attempt {}/{} failed",
						sourceURI, retryCount, MetaDataDBOps.maxRetries);
				if (retryCount < MetaDataDBOps.maxRetries) {
					try {
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException ie) {
						throw e;
					}
				} else {
					if (e instanceof javax.persistence.PersistenceException) {
						logger.error(
								"Shutting down the server due to problem querying tuple : {}",
								sourceURI, e);
						System.exit(1);
					} else if (e instanceof DatabaseException) {
						DatabaseException dbe = (DatabaseException) e;
						if (dbe.getInternalException() instanceof SQLNonTransientConnectionException) {
							logger.error(
									"Shutting down the server due to problem querying tuple : {}",
									sourceURI, e);
							System.exit(1);
						} else {
							logger.error("Problem querying tuple : {}",
									sourceURI, e);
							return null;
						}
					} else {
						logger.error("Problem querying tuple : {}", sourceURI,
								e);
						return null;
					}
				}
				retryCount++;
			}
		}
	}

	/**
	 * Returns every stored tuple of the entity class chosen by type. Like the other queries, it
	 * returns null for an unsupported type or for a failure that does not cause an exit.
	 */
	public synchronized Set<TupleInfo.MetaTuple> getAllMetaTuplesByType(EntityType type)
			throws MetaDataRepositoryException {
		List<TupleInfo.MetaTuple> resultList = null;
		EntityManager em = getManager();
		int retryCount = 1;
		while (true) {
			try {
				synchronized (em) {

					String queryStr = null;
					switch (type) {
					case GENERIC_CDC:
						queryStr = "Select tab FROM TupleInfo$GenericCDCTuple tab";
						break;
					case TEST_CDC:
						queryStr = "Select tab FROM TupleInfo$TestCDCTuple tab";
						break;
					default:
						break;
					}
					if (queryStr != null) {
						Query q = em.createQuery(queryStr);
						resultList = q.getResultList();
					}
                    return resultList == null ? null : new HashSet<TupleInfo.MetaTuple>(
							resultList);
				}
			} catch (Exception e) {
				logger.warn("Querying tuples, attempt {}/{} failed",
						retryCount, MetaDataDBOps.maxRetries);
				if (retryCount < MetaDataDBOps.maxRetries) {
					try {
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException ie) {
						throw e;
					}
				} else {
					if (e instanceof javax.persistence.PersistenceException) {
						logger.error(
								"Shutting down the server due to problem querying tuple",
								e);
						System.exit(1);
					} else if (e instanceof DatabaseException) {
						DatabaseException dbe = (DatabaseException) e;
						if (dbe.getInternalException() instanceof SQLNonTransientConnectionException) {
							logger.error(
									"Shutting down the server due to problem querying tuples",
									e);
							System.exit(1);
						} else {
							logger.error("Problem querying tuples", e);
							return null;
						}
					} else {
						logger.error("Problem querying tuples", e);
						return null;
					}
				}
				retryCount++;
			}
		}
	}
}
