/*
 * Persists Oracle change-data-capture metadata records through JPA, where each record is keyed by
 * table name, parent component and a dictionary begin offset, and covers a range up to an optional
 * end offset. Storing a record closes any still-open older ranges for the same table and parent by
 * setting their end offset to the new record's begin offset, then merges the new record. Filtered
 * queries return the records whose range covers a restart point. Every operation locks and clears
 * the shared EntityManager from getManager(), retries up to MetaDataDBOps.maxRetries times, and on
 * the final failure either exits the process or returns false or null, depending on the exception
 * type.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.meta.cdc.CDCMetadataExtension;
import com.alrivo.runtime.meta.cdc.OracleCDCMetadataExtension;
import com.alrivo.runtime.meta.cdc.filters.CDCMetadataFilter;
import com.alrivo.runtime.meta.cdc.filters.OracleCDCMetadataFilter;

import java.sql.SQLNonTransientConnectionException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.exceptions.DatabaseException;

public class OracleCDCMetadataDBOperations extends CDCMetadataDBOperations {
	private static final Logger logger = LogManager
			.getLogger(OracleCDCMetadataDBOperations.class);
	/**
	 * Runs the parent's no-argument constructor, then copies the connection settings into fields
	 * inherited from it.
	 */
	public OracleCDCMetadataDBOperations(String DBLocation, String DBName,
			String DBUname, String DBPassword) {
		super();
		this.DBLocation = DBLocation;
		this.DBName = DBName;
		this.DBUname = DBUname;
		this.DBPassword = DBPassword;
	}


	/**
	 * Looks for a record with the same table, parent and exact begin offset, and returns true only
	 * when exactly one matches; two or more matches throw a RuntimeException.
	 */
	private boolean checkIfCDCMetadataExtensionExists(CDCMetadataExtension mObject,
			EntityManager m) {
		 boolean flag = false;
		 // The cast requires an OracleCDCMetadataExtension; any other subtype fails here with a
		 // ClassCastException.
		 Long dictBeginOffset = ((OracleCDCMetadataExtension)mObject).getDictBeginOffset();
		 String tableName = mObject.getTableName();
		 String parentComponent = mObject.getParentComponent();
		 String queryStr = "Select cdc from com.alrivo.runtime.meta.cdc." +
				 "OracleCDCMetadataExtension cdc where cdc.tableName= :tableName And " +
		 		"cdc.parentComponent= :parentComponent And " +
		 		" cdc.dictBeginOffset = :dictBeginOffset";
		 Query q = m.createQuery(queryStr);
		 q.setParameter("tableName", tableName);
		 q.setParameter("dictBeginOffset", dictBeginOffset);
		 q.setParameter("parentComponent", parentComponent);
		 List<CDCMetadataExtension> resultList = q.getResultList();
		
		 if(resultList.size() == 0)
			 flag = false;
		 else if(resultList.size() > 1)
			 throw new RuntimeException("There is more than one for the same tablename " +
				 		"and scn: "+q.toString());
		 else 
			flag = true;
		return flag;
	}
	
	/**
	 * Closes earlier open ranges. For example, if a stored row has begin 100 and a null end, and
	 * the new begin is 250, that row's end becomes 250. A row with begin 300 and a null end is
	 * left alone, because 300 is not below 250.
	 */
	private void updateExistingCDCMetadataExtensionObject(CDCMetadataExtension mObject,
			EntityManager m) {
		 Long dictBeginOffset = ((OracleCDCMetadataExtension)mObject).getDictBeginOffset();
		 String tableName = mObject.getTableName();
		 String parentComponent = mObject.getParentComponent();
		 String queryStr = "Select cdc from com.alrivo.runtime.meta.cdc." +
				 "OracleCDCMetadataExtension cdc where cdc.tableName= :tableName And " +
				 		"cdc.parentComponent= :parentComponent And " +
				 " cdc.dictBeginOffset< :dictBeginOffset And cdc.dictEndOffset is null";
		 Query q = m.createQuery(queryStr);
		 q.setParameter("tableName", tableName);
		 q.setParameter("dictBeginOffset", dictBeginOffset);
		 q.setParameter("parentComponent", parentComponent);
		 List<CDCMetadataExtension> resultList = q.getResultList();
		 OracleCDCMetadataExtension obj;
		 for(int i=0;i<resultList.size();i++) {
			 obj = (OracleCDCMetadataExtension) resultList.get(i);
			 obj.setDictEndOffset(((OracleCDCMetadataExtension) mObject)
					 				.getDictBeginOffset());
			 // Runs inside the caller's transaction, so these updates commit or roll back together
			 // with the new record.
			 m.merge(obj);
		 }
	}
	
	@Override
	public boolean store(CDCMetadataExtension mObject) {

		EntityTransaction txn = null;
		EntityManager m = getManager();
		int retryCount = 1;
		while(true){
			try {
				// The EntityManager is shared, so every use of it, including the rollback path,
				// locks on it to keep one transaction at a time.
				synchronized (m) {
					// Detaching cached entities makes the existence check and the merges work from
					// database state rather than objects left by earlier calls.
					m.clear();
					txn = m.getTransaction();
					txn.begin();
					// A record that already exists is neither merged nor changed, so the
					// transaction commits with nothing written. Older ranges are closed before the
					// new open record is merged.
					if(!checkIfCDCMetadataExtensionExists(mObject, m)) {
						updateExistingCDCMetadataExtensionObject(mObject, m);
						m.merge(mObject);
					} 
					m.flush();
					txn.commit();
				}
				return true;
			} catch (Exception e) {
				synchronized (m) {
					// Rollback happens only on an active transaction, and its own failure is
					// ignored so the retry handling below still runs.
					if (txn != null && txn.isActive()) {
						try {
							txn.rollback();
						} catch (Exception ex) {
						}
					}
				}
				logger.warn("Storing CDC metadata for table {}, attempt {}/{} failed", 
						mObject.getTableName(),retryCount,MetaDataDBOps.maxRetries);
				// With maxRetries of 3, attempts 1 and 2 sleep and loop again, and attempt 3 falls
				// through to the exit-or-return branches.
				if(retryCount < MetaDataDBOps.maxRetries){
					try {
						// The wait is retryInterval × 100 ms, so a retryInterval of 5 waits 500
						// ms. An interrupt ends the retries by rethrowing the original failure.
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException e1) {
						throw e;
					}
				} else if (e instanceof PersistenceException) {
					logger.error("Shutting down the server due " +
							"to problem storing CDC metadata",e);
					// PersistenceException, and an EclipseLink DatabaseException caused by a
					// non-transient connection error, both stop the JVM instead of returning.
					System.exit(1);
				} else if ((e instanceof DatabaseException) &&
						(((DatabaseException) e).getInternalException() 
								instanceof SQLNonTransientConnectionException)) {
					logger.error("Shutting down the server due " +
							"to problem storing CDC metadata", e);
					System.exit(1);
				} else{
					logger.error("Problem storing CDC metadata for table {}",
							mObject.getTableName(), e);
					return false;
				}
				// Counted only after a sleep; the terminal branches above never reach this line.
				retryCount++;
			} 
		}
	}

	/**
	 * Each record is stored in its own transaction, so records before a failure stay committed.
	 * The individual results are ignored and true is returned.
	 */
	@Override
	public boolean store(Collection<? extends CDCMetadataExtension> cdcCollection) {
		for (CDCMetadataExtension c : cdcCollection) {
			store(c);
		}
		return true;
	}

	/**
	 * Uses the same retry and exit rules as store, but with no transaction, because it only reads.
	 */
	@Override
	public Set<CDCMetadataExtension> getAllCDCMetadata() {
		EntityManager em = getManager();
		List<CDCMetadataExtension> resultList = null;
		int retryCount = 1;
		while(true){
			try {
				synchronized (em) {
					em.clear();
					String queryString = "Select w from CDCMetadata w ";
					Query q = em.createQuery(queryString);
					resultList = q.getResultList();
					if (resultList == null || resultList.isEmpty())
						logger.debug("No Objects found in Database.");
					else
						logger.debug("Found " + resultList.size() + " objects in Database.");
				}
				// Copying into a LinkedHashSet keeps the query order and collapses entries that
				// are equal by equals().
				return resultList == null ? null : new LinkedHashSet<>(resultList);
			} catch (Exception e) {
				logger.warn("Querying CDC metadata, attempt {}/{} failed", 
						retryCount,MetaDataDBOps.maxRetries);
				if(retryCount < MetaDataDBOps.maxRetries){
					try {
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException e1) {
						throw e;
					}
				} else if (e instanceof PersistenceException) {
					logger.error("Shutting down the server due to " +
							"problem querying CDC metadata",e);
					System.exit(1);
				} else if ((e instanceof DatabaseException) &&
						(((DatabaseException) e).getInternalException() 
								instanceof SQLNonTransientConnectionException)) {
					logger.error("Shutting down the server due to " +
							"problem querying CDC metadata", e);
					System.exit(1);
				} else{
					logger.error("Problem querying CDC metadata", e);
					return null;
				}
				retryCount++;
			} 
		}
	}

	/**
	 * Selects the records of one parent whose range is half-open at the restart point. A row with
	 * begin 100 and end 250 matches points 100 through 249, while point 250 matches a row with
	 * begin 250 and a null end.
	 */
	@Override
	public Set<CDCMetadataExtension> query(CDCMetadataFilter filter) {
		List<CDCMetadataExtension> resultList = null;
		// The filter must be an OracleCDCMetadataFilter, or the cast throws before any retry
		// starts.
		OracleCDCMetadataFilter obj = (OracleCDCMetadataFilter)filter;
		Long scn = obj.getRestartPoint();
		String parentComponent = obj.getParentComponent();
		
		EntityManager em = getManager();
		int retryCount = 1;
		while(true){
			try {
				synchronized (em) {
					em.clear();
					String queryString = "Select cdc from com.alrivo.runtime.meta.cdc." +
							"OracleCDCMetadataExtension cdc where " +
							"cdc.parentComponent= :parentComponent And " +
							"cdc.dictBeginOffset<= :scn  AND " +
							"(cdc.dictEndOffset> :scn OR " +
							"cdc.dictEndOffset is null)";
					Query q = em.createQuery(queryString);
					q.setParameter("scn", scn);
					q.setParameter("parentComponent", parentComponent);
					resultList = q.getResultList();
					
				}
				// A failure in the query goes to the retry handling below, and null is returned
				// only after the last attempt.
				return resultList == null ? null : new LinkedHashSet<>(resultList);
			} catch (Exception e) {
				logger.warn("Querying CDC metadata by filter, attempt {}/{} failed", 
						retryCount,MetaDataDBOps.maxRetries);
				if(retryCount < MetaDataDBOps.maxRetries){
					try {
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException e1) {
						throw e;
					}
				} else if (e instanceof PersistenceException) {
					logger.error("Shutting down the server due to " +
							"problem querying CDC metadata by filter",e);
					System.exit(1);
				} else if ((e instanceof DatabaseException) &&
						(((DatabaseException) e).getInternalException() 
								instanceof SQLNonTransientConnectionException)) {
					logger.error("Shutting down the server due to " +
							"problem querying CDC metadata by filter", e);
					System.exit(1);
				} else{
					logger.error("Problem querying CDC metadata by filter", e);
					return null;
				}
				retryCount++;
			} 
		}
	}

	/**
	 * Bulk-deletes every record of the parent in one JPQL statement, which does not go through the
	 * persistence context; that is why the manager is cleared first.
	 */
	@Override
	public boolean removeCDCMetadata(String parentComponent) {
		EntityManager em = getManager();
		EntityTransaction txn = null;
		Integer deleteCount = 0;
		int retryCount = 1;
		while(true){
			try {
				String deleteString = "Delete from " +
						"com.alrivo.runtime.meta.cdc.OracleCDCMetadataExtension " +
						"cdc where cdc.parentComponent= :parentComponent";
				synchronized (em) {
					em.clear();
					txn = em.getTransaction();
					txn.begin();
					Query dq = em.createQuery(deleteString);
					dq.setParameter("parentComponent", parentComponent);
					// executeUpdate returns the number of rows removed, and zero is not treated as
					// an error.
					deleteCount = dq.executeUpdate();		
					em.flush();
					txn.commit();
					// Returns after the commit, giving true only when at least one row was
					// deleted.
					return deleteCount > 0;
				}
			} catch (Exception e) {
				synchronized (em) {
					if (txn != null && txn.isActive()) {
						try {
							txn.rollback();
						} catch (Exception ex) {
						}
					}
				}
				logger.warn("Deleting CDC metadata for parent {}, attempt {}/{} failed", 
						parentComponent,retryCount,MetaDataDBOps.maxRetries);
				if(retryCount < MetaDataDBOps.maxRetries){
					try {
						Thread.sleep(MetaDataDBOps.retryInterval * 100);
					} catch (InterruptedException e1) {
						throw e;
					}
				} else if (e instanceof PersistenceException) {
					logger.error("Shutting down the server due to " +
							"problem deleting CDC metadata for parent : {}",
							parentComponent, e);
					System.exit(1);
				} else if ((e instanceof DatabaseException) &&
						(((DatabaseException) e).getInternalException() 
								instanceof SQLNonTransientConnectionException)) {
					logger.error("Shutting down the server due to " +
							"problem deleting CDC metadata for parent : {}",
							parentComponent, e);
					System.exit(1);
				} else{
					logger.error("Problem deleting CDC metadata for parent : {}",
							parentComponent, e);
					// A final failure that does not match the exit cases reports false, the same
					// result as a delete that found no rows.
					return false;
				}
				retryCount++;
			} 
		}
	}
}
