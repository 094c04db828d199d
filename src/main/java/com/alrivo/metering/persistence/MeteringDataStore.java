/*
 * Builds one process-wide JPA EntityManagerFactory for the "metering-data-store" persistence unit
 * and hands out a new EntityManager from it on each request. The first get() runs the constructor,
 * which checks that the metadata repository can be reached, picks credentials from the server's
 * initializer, validates them, assembles JDBC and EclipseLink properties, and creates the factory.
 * It retries a few times before rethrowing. The property map it builds is kept and passed again to
 * every getEntityManager() call.
 */
package com.alrivo.metering.persistence;

import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.common.MeteringException;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.exceptions.PersistenceUnitLoadingException;

public class MeteringDataStore
{
    private static final Logger logger = LogManager.getLogger(MeteringDataStore.class);

    /**
     * The instance is only created on the first call to get(), so the store connects lazily, and
     * the lock ensures the constructor runs once even under concurrent first calls; a failed
     * attempt leaves the instance unset so a later call tries again.
     */
    private static class SingletonHolder {
        private static volatile MeteringDataStore instance;
    }

    /**
     * Double-checked locking: the volatile read lets calls after initialization skip the lock, and
     * the second read inside the lock stops a thread that was waiting from building a second
     * store.
     */
    public static MeteringDataStore get()
    {
        MeteringDataStore result = SingletonHolder.instance;
        if (result == null) {
            synchronized (SingletonHolder.class) {
                result = SingletonHolder.instance;
                if (result == null) {
                    result = new MeteringDataStore();
                    SingletonHolder.instance = result;
                }
            }
        }
        return result;
    }

    private MeteringDataStore()
    {
        // Counts attempts from 1. With maxRetries 3 and retryDelay 500 ms, a failure that persists
        // makes three attempts with two 500 ms sleeps between them, then the last exception is
        // rethrown.
        int retryCount = 1;
        while (true) {
            try {
                logger.info("Connecting to metering data store ...");
                MetaInfo.Initializer initializer = Server.getServer().ServerInfo.initializer;

                try {
                    // Only called to make sure the metadata repository is available.
                    MetaDataDBOps.getManager();
                }
                catch (MetaDataRepositoryException ex) {
                    // Wrapping the failure in MeteringException makes the shared catch below log
                    // it with its own message.
                    throw new MeteringException(ex);
                }

                String dbUser, dbPassword;
                // With a segmented license, metering logs in with its own credentials; otherwise
                // it uses the metadata repository's user and password.
                if (Configs.isLicenseSegmented()) {
                    dbUser = initializer.MeteringRepositoryUname;
                    dbPassword = initializer.MeteringRepositoryPass;
                }
                else {
                    dbUser = initializer.MetaDataRepositoryUname;
                    dbPassword = initializer.MetaDataRepositoryPass;
                    logger.info("Metering is sharing Metadata repository.");
                }

                // Everything is accessed in the Metadata Database - there is no separate repository
                // location for the Metering persistence layer.
                String dbName = initializer.MetaDataRepositoryDBname;
                String dbLocation = initializer.MetaDataRepositoryLocation;

                // A null or empty value throws MeteringException, which the retry loop below
                // catches like any other failure, so a missing setting is retried before it is
                // logged with this message. A whitespace-only value passes.
                validateNonEmpty("User name", dbUser);
                validateNonEmpty("User password", dbPassword);
                validateNonEmpty("Database name", dbName);
                validateNonEmpty("Database location", dbLocation);

                props = new HashMap<>();
                props.put("javax.persistence.jdbc.user", dbUser);
                props.put("javax.persistence.jdbc.password", dbPassword);

                // JDBC batch writing groups up to 1000 statements per batch, and the shared cache
                // is off by default, so entities are not cached across EntityManagers.
                props.put("eclipselink.jdbc.batch-writing", "JDBC");
                props.put("eclipselink.jdbc.batch-writing.size", "1000");
                props.put("eclipselink.cache.shared.default", "false");

                // This has to run before the factory is created, since props is handed to
                // MetaDataDBOps here and to createEntityManagerFactory on the next line.
                MetaDataDBOps.setJdbcUrlAndTrustStore(dbLocation, dbName, dbUser, dbPassword, props);

                ctxFactory = Persistence.createEntityManagerFactory("metering-data-store", props);
                return;
            }
            catch (Exception ex) {
                logger.warn("Initializing metering data store, attempt {}/{} failed", retryCount, maxRetries);
                if (retryCount < maxRetries) {
                    try {
                        Thread.sleep(retryDelay);
                        ++retryCount;
                        continue;
                    }
                    catch (InterruptedException e) {
                        // If the wait is interrupted, retrying stops and the failure that caused
                        // the wait is rethrown instead of the InterruptedException.
                        throw ex;
                    }
                }

                // Only the final failure is logged at error level, with a message chosen by type.
                // MeteringException carries its own text, and PersistenceUnitLoadingException is
                // reported as bad configuration.
                if (ex instanceof MeteringException) {
                    logger.error(ex.getMessage(), ex);
                }
                else if (ex instanceof PersistenceUnitLoadingException) {
                    logger.error("Error initializing the metering persistence layer, bad configuration.", ex);
                }
                else {
                    logger.error("Error connecting to the metering data store.", ex);
                }
                throw ex;
            }
        }
    }

    // The EntityManagerFactory instance is thread-safe, while the EntityManager is not; so a new
    // EntityManager is created every time this call is made.
    public EntityManager getEntityManager()
    {
        // Each manager is created with the same props map the factory received.
        return ctxFactory.createEntityManager(props);
    }

    private void validateNonEmpty(String title, String value)
    {
        if (value == null || value.isEmpty()) {
            throw new MeteringException(title + " for metering schema is not provided.");
        }
    }

    /**
     * Both are set only by a successful constructor run and are not changed afterwards.
     */
    private EntityManagerFactory ctxFactory;
    private Map<String, Object> props;

    /**
     * maxRetries counts total attempts, not retries after the first one; retryDelay is the sleep
     * between attempts in milliseconds.
     */
    protected static final int maxRetries = 3;
    protected static final int retryDelay = 500;
}
