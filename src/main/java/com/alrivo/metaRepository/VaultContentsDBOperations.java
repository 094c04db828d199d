/*
 * Reads and writes VaultContents rows through the shared EntityManager from
 * MetaDataDBOps.getManager(). Every database method locks that manager, so one caller's clearing,
 * querying and committing do not interleave with another's. The filtered reads clear the manager
 * first, bind vault UUID and key as named parameters, and return null instead of throwing when the
 * database fails. Writes run in an explicit transaction that is rolled back on failure: store
 * rethrows the error, while removal reports it as a boolean. getVaultContentsDBInstance builds an
 * instance from the startup settings registered under this node's cluster name.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.vault.VaultContents;
import com.alrivo.uuid.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLNonTransientConnectionException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.exceptions.DatabaseException;

public class VaultContentsDBOperations {
    private static final Logger logger = LogManager.getLogger(VaultContentsDBOperations.class);
    private static String LOGGING_LEVEL = "SEVERE";
    /**
     * Connection settings are kept as static fields and written by the four-argument constructor,
     * so the last instance built sets them for every instance.
     */
    protected static String DBLocation = null;
    protected static String DBName = null;
    protected static String DBUname = null;
    protected static String DBPassword = null;

    private static volatile EntityManager entityManager;

    public VaultContentsDBOperations() {
    }

    public VaultContentsDBOperations(String DBLocation, String DBName, String DBUname, String DBPassword) {
        this.DBLocation = DBLocation;
        this.DBName = DBName;
        this.DBUname = DBUname;
        this.DBPassword = DBPassword;
    }

    /**
     * Takes the startup initializer stored under this node's cluster name and copies its metadata
     * repository name, location, user and password into a new instance. Returns null when no
     * cluster name is set. When a name is set, the map must hold an entry for it, because the
     * initializer is used without a null check.
     */
    public static VaultContentsDBOperations getVaultContentsDBInstance(Map<String, MetaInfo.Initializer> map) {
        MetaInfo.Initializer initializer;

        String DBName;
        String DBLocation;
        String DBUname;
        String DBPassword;

        String memberID = HazelcastSingleton.getClusterName();
        if (memberID != null) {
            initializer = map.get(memberID);

            DBName = initializer.getMetaDataRepositoryDBname();
            DBLocation = initializer.getMetaDataRepositoryLocation();
            DBUname = initializer.getMetaDataRepositoryUname();
            DBPassword = initializer.getMetaDataRepositoryPass();

            return new VaultContentsDBOperations(DBLocation, DBName, DBUname, DBPassword);
        }

        return null;
    }

    /**
     * Makes a deep copy by writing the object into a byte array with Java serialization and
     * reading it back. Returns null if either step fails, for example when the object graph holds
     * a non-serializable field. A write-side IOException is swallowed and leaves b null, which
     * skips the read.
     */
    public static Object cloneObject(VaultContents obj) {
        byte[] b = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Closing flushes the stream's buffered block data into bos; taking the bytes before
            // this could give a truncated stream.
            oos.close();

            b = bos.toByteArray();

        } catch (IOException e) {
        }

        Object retObj = null;

        if (b != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream((byte[]) b);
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
     * Merges a serialized copy of the given contents in one transaction and returns true once it
     * commits, leaving the caller's object as it was passed in. Merge inserts when no row has the
     * entity's identity and updates otherwise, so this serves both put and alter. If the copy
     * fails, vaultContents becomes null and merge rejects it. Any failure is then logged, with
     * null UUID and key in that case, the open transaction is rolled back, and the exception is
     * rethrown.
     */
    public synchronized boolean store(VaultContents vaultContents) throws MetaDataRepositoryException {
        EntityTransaction txn = null;

        //clone Vault Contents
        vaultContents = (VaultContents) cloneObject(vaultContents);

        EntityManager m = MetaDataDBOps.getManager();
        try {
            // The method-level lock only orders calls on this one instance. Locking the shared
            // manager keeps other threads' clear or query calls out of the whole clear, begin,
            // merge, flush and commit sequence.
            synchronized (m) {
                // Detaches previously loaded entities, so merge copies state onto an instance read
                // fresh from the database rather than onto a cached one.
                m.clear();
                txn = m.getTransaction();
                txn.begin();
                m.merge(vaultContents);
                m.flush();
                txn.commit();
            }
            return true;
        } catch (Exception e) {
            logger.error("Problem storing vault contents object for vault UUID : " + (vaultContents == null ? null : vaultContents.getVaultUUID()) + " and vault key: " + (vaultContents == null ? null : vaultContents.getVaultKey()), e);
            // The rollback is done under the same lock because the transaction belongs to the
            // shared manager.
            synchronized (m) {
                if (txn != null && txn.isActive()) {
                    txn.rollback();
                }
            }
            throw e;
        }
    }

    /**
     * Loads every VaultContents row into an insertion-ordered set that keeps the order the query
     * returned, with rows that are equal by VaultContents.equals collapsed into one. Returns null
     * after any exception.
     */
    public Set<VaultContents> getAllVaultContents() {
        Set<VaultContents> result = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Load All Vault Contents");
            }
            EntityManager manager = MetaDataDBOps.getManager();
            synchronized (manager) {
                String query = "Select w from com.alrivo.runtime.vault.VaultContents w";

                Query q = manager.createQuery(query);
                List<?> resultList = q.getResultList();
                if (resultList != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found " + resultList.size() + " Vault Contents in Database.");
                    }
                    result = new LinkedHashSet<>();
                    Iterator<?> it = resultList.iterator();
                    while (it.hasNext()) {
                        result.add((VaultContents) it.next());
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No Vault Contents found in Database.");
                    }
                }
            }
        } catch (Exception e) {
            // A DatabaseException is logged only when its vendor code is 40000 and its cause is a
            // non-transient connection error. Any other DatabaseException, and any exception that
            // is not a PersistenceException, is dropped without a log entry.
            if (e instanceof DatabaseException) {
                if (((DatabaseException) e).getDatabaseErrorCode() == 40000
                        && ((DatabaseException) e).getInternalException() instanceof SQLNonTransientConnectionException) {
                    logger.error("Shutting down server because it could not connect to database with error code: " + ((DatabaseException) e).getDatabaseErrorCode(), e);
                }
            } else if (e instanceof PersistenceException) {
                logger.error("Shutting down server because it could not connect to database with error", e);
            }
        }
        return result;
    }

    /**
     * Returns the rows matching both the filter's vault UUID and its key as an ordered set, or an
     * empty set when nothing matches. A null filter returns null without querying, and so does a
     * filter missing either value, which is logged at info. A query failure also gives null.
     */
    public Set<VaultContents> query(VaultContentsFilter filter) {
        if (filter == null) {
            return null;
        }
        List<VaultContents> resultList = null;
        String vaultKey = filter.getVaultKey();
        UUID vaultUUID = filter.getVaultUUID();
        if (vaultKey == null) {
            logger.info("Vault key for querying vault contents is set to null. Please pass vault key in the filter");
            return null;
        }
        if (vaultUUID == null) {
            logger.info("Vault UUID for querying vault contents is set to null. Please pass vault UUID in the filter");
            return null;
        }
        StringBuilder sb = new StringBuilder("Select w from com.alrivo.runtime.vault.VaultContents w where w.vaultUUID= :vaultUUID");
        sb.append(" and w.vaultKey= :vaultKey");
        try {
            EntityManager m = MetaDataDBOps.getManager();
            synchronized (m) {
                // Clearing first makes the query build instances fresh from the database instead
                // of returning ones cached by earlier calls that share this manager.
                m.clear();
                String queryStr = new String(sb);
                Query q = m.createQuery(queryStr);
                q.setParameter("vaultUUID", vaultUUID);
                q.setParameter("vaultKey", vaultKey);
                resultList = q.getResultList();
            }

        } catch (Exception e) {
            if (e instanceof DatabaseException) {
                if (((DatabaseException) e).getDatabaseErrorCode() == 40000
                        && ((DatabaseException) e).getInternalException() instanceof SQLNonTransientConnectionException) {
                    logger.error("Shutting down server becasue it could not connect to database with error code: " + ((DatabaseException) e).getDatabaseErrorCode(), e);
                }
            } else if (e instanceof PersistenceException) {
                logger.error("Shutting down server becasue it could not connect to dataabase with error", e);
            }
        }
        if (resultList != null) {
            return new LinkedHashSet<>(resultList);
        }
        return null;
    }

    /**
     * Returns every row for one vault. It returns null when the UUID is null, when nothing matches
     * or when the query fails, so a caller cannot tell an empty vault from a failure by the result
     * alone.
     */
    public List<VaultContents> getVaultContentsByUUID(UUID vaultUUID) {
        if (vaultUUID == null) {
            return null;
        }
        List<VaultContents> resultList = null;
        StringBuilder sb = new StringBuilder("Select w from com.alrivo.runtime.vault.VaultContents w where w.vaultUUID= :vaultUUID");
        try {
            EntityManager m = MetaDataDBOps.getManager();
            synchronized (m) {
                m.clear();
                String queryStr = new String(sb);
                Query q = m.createQuery(queryStr);
                q.setParameter("vaultUUID", vaultUUID);
                resultList = q.getResultList();
            }

        } catch (Exception e) {
            if (e instanceof DatabaseException) {
                if (((DatabaseException) e).getDatabaseErrorCode() == 40000
                        && ((DatabaseException) e).getInternalException() instanceof SQLNonTransientConnectionException) {
                    logger.error("Shutting down server becasue it could not connect to database with error code: " + ((DatabaseException) e).getDatabaseErrorCode(), e);
                }
            } else if (e instanceof PersistenceException) {
                logger.error("Shutting down server becasue it could not connect to dataabase with error", e);
            }
        }

        if (resultList != null && resultList.size() > 0 ) {
            return resultList;
        } else if (resultList != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("There are no Vault Contents in this Vault.");
            }
        }
        return null;
    }

    /**
     * Returns an item only when exactly one row matches the vault UUID and key. Zero rows, several
     * rows (logged at debug), a null argument or a query failure all give null.
     * VaultContentsRepository treats this null as "the item does not exist".
     */
    public VaultContents getVaultContentsByUUIDAndKey(UUID vaultUUID, String vaultKey) {
        if (vaultUUID == null || vaultKey == null) {
            return null;
        }
        List<VaultContents> resultList = null;
        StringBuilder sb = new StringBuilder("Select w from com.alrivo.runtime.vault.VaultContents w where w.vaultUUID= :vaultUUID");
        sb.append(" and w.vaultKey= :vaultKey");
        try {
            EntityManager m = MetaDataDBOps.getManager();
            synchronized (m) {
                m.clear();
                String queryStr = new String(sb);
                Query q = m.createQuery(queryStr);
                q.setParameter("vaultUUID", vaultUUID);
                q.setParameter("vaultKey", vaultKey);
                resultList = q.getResultList();
            }

        } catch (Exception e) {
            if (e instanceof DatabaseException) {
                if (((DatabaseException) e).getDatabaseErrorCode() == 40000
                        && ((DatabaseException) e).getInternalException() instanceof SQLNonTransientConnectionException) {
                    logger.error("Shutting down server becasue it could not connect to database with error code: " + ((DatabaseException) e).getDatabaseErrorCode(), e);
                }
            } else if (e instanceof PersistenceException) {
                logger.error("Shutting down server becasue it could not connect to dataabase with error", e);
            }
        }
        if (resultList != null && resultList.size() == 1 ) {
            return resultList.get(0);
        } else if (resultList != null && resultList.size() > 1) {
            if (logger.isDebugEnabled()) {
                logger.debug("There is more than one Vault Contents with the same vaultUUID and vaultKey. This should not happen");
            }
        }
        return null;
    }

    /**
     * Deletes matching rows with a bulk JPQL delete inside a transaction and returns true only if
     * at least one row was removed. Null arguments return false before the database is touched. A
     * failure is rolled back and logged without the exception. The result is false whenever the
     * failure came before executeUpdate returned, since deleteCount is then still 0.
     */
    public boolean removeVaultContentsByUUIDAndKey( UUID vaultUUID, String vaultKey) {
        if (vaultUUID == null || vaultKey == null) {
            return false;
        }
        EntityTransaction txn = null;
        Integer deleteCount = 0;
        EntityManager m = null;
        try {
            m = MetaDataDBOps.getManager();
            StringBuilder sb = new StringBuilder("Delete from com.alrivo.runtime.vault.VaultContents w where w.vaultUUID= :vaultUUID");
            sb.append(" and w.vaultKey= :vaultKey");

            synchronized (m) {
                // A bulk delete bypasses the persistence context, so clearing first leaves no
                // managed copies of the rows it removes.
                m.clear();
                String deleteStr = new String(sb);
                txn = m.getTransaction();
                txn.begin();
                Query dq = m.createQuery(deleteStr);
                dq.setParameter("vaultUUID", vaultUUID);
                dq.setParameter("vaultKey", vaultKey);
                deleteCount = dq.executeUpdate();
                m.flush();
                txn.commit();
            }
        } catch (Exception e) {
            // txn is still null if anything before getTransaction threw, and m may be null too, so
            // the lock and rollback are skipped in that case.
            if (txn != null) {
                synchronized (m) {
                    if (txn.isActive()) {
                        txn.rollback();
                    }
                }
            }
            logger.error("Problem deleting Vault Contents with vaultUUID  " + vaultUUID + " and vaultKey " + vaultKey + " from MDR");
        }
        return (deleteCount > 0);
    }

}
