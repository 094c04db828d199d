/*
 * Saves, reads and prunes application checkpoints through the shared JPA EntityManager from
 * MetaDataDBOps. Writing serializes the checkpoint with Java serialization and Base64-encodes it
 * into a TaldadexCheckpointEntry. The same transaction adds an AppCheckpointHistory row holding a
 * readable rendering. Every database step synchronizes on the manager and clears it before and
 * after, so no entities linger in its shared context. Entries are keyed by the application UUID
 * string, while history rows are keyed by the name resolved through MetadataRepository.
 */
package com.alrivo.metaRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Base64;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.classloading.WALoader;
import com.alrivo.recovery.AppCheckpointHistory;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.recovery.Renderer;
import com.alrivo.recovery.TaldadexCheckpointEntry;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

/**
 * The application checkpoints of the cluster and their history, kept in the metadata repository.
 * A checkpoint is stored whole, serialized ('S' format); each one also adds a history row with its
 * source and target positions in words.
 */
public class StatusDataStore {

	private static final Logger logger = LogManager.getLogger(StatusDataStore.class);

	/**
	 * Format marker stored with each entry; only the serialized form is written here.
	 */
	private static final char SERIALIZED = 'S';

	private static final StatusDataStore INSTANCE = new StatusDataStore();

	public static StatusDataStore getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores the checkpoint of an application with a history row of its type ("normal", "late" or
	 * "quiescent"). False when it could not be stored.
	 */
	public boolean persistApplicationCheckpoint(ApplicationCheckpoint checkpoint, String targetPositionSummary,
			String checkpointType) {
		try {
			String appName = appName(checkpoint.getAppUuid());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Try-with-resources closes the stream before toByteArray() runs, which flushes its
			// buffered bytes into the array.
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(checkpoint);
			}
			TaldadexCheckpointEntry entry = new TaldadexCheckpointEntry(checkpoint.getAppUuid().getUUIDString(), appName,
					checkpoint.getTimestamp(), null, checkpointType, SERIALIZED,
					Base64.getEncoder().encodeToString(bytes.toByteArray()));
			AppCheckpointHistory history = new AppCheckpointHistory(appName, Renderer.renderAppCheckpointHuman(checkpoint),
					targetPositionSummary, checkpointType);
			EntityManager m = MetaDataDBOps.getManager();
			// Threads that synchronize on the same manager are kept out between the clear and the
			// commit.
			synchronized (m) {
				EntityTransaction txn = m.getTransaction();
				try {
					// Clearing first detaches anything left in the context, so only these two rows
					// are flushed.
					m.clear();
					txn.begin();
					m.persist(entry);
					m.persist(history);
					txn.commit();
				} finally {
					// If commit threw, the transaction is still active and is rolled back, so
					// neither row is kept; the exception then reaches the outer catch.
					if (txn.isActive()) {
						txn.rollback();
					}
					m.clear();
				}
			}
			return true;
		} catch (IOException | MetaDataRepositoryException | RuntimeException e) {
			logger.warn("Cannot store the checkpoint of {}: {}", checkpoint.getAppUuid(), e.getMessage());
			return false;
		}
	}

	/** The newest checkpoint of the application, or null when it has none. */
	public ApplicationCheckpoint getApplicationCheckpoint(UUID appUuid) throws MetaDataRepositoryException {
		// Rows are sorted newest first by checkpoint timestamp, and only the first row is decoded.
		List<TaldadexCheckpointEntry> entries = query(TaldadexCheckpointEntry.class,
				"select e from TaldadexCheckpointEntry e where e.appUuid = :app order by e.checkpointTimestamp desc",
				appUuid.getUUIDString());
		if (entries.isEmpty()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(Base64.getDecoder().decode(entries.get(0).getCheckpoint()))) {
			// Classes are resolved through WALoader's class loader instead of the default one, and
			// false delays their static initialization.
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				return Class.forName(desc.getName(), false, WALoader.get());
			}
		}) {
			return (ApplicationCheckpoint) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new MetaDataRepositoryException("Cannot read the checkpoint of " + appUuid + ": " + e.getMessage(), e);
		}
	}

	/** The checkpoint history of the application, oldest first. */
	public List<AppCheckpointHistory> getAppCheckpointHistory(UUID appUuid) throws MetaDataRepositoryException {
		// History is matched by application name, not UUID, so rows stored under a former name are
		// not found after the name changes.
		return query(AppCheckpointHistory.class,
				"select h from AppCheckpointHistory h where h.applicationName = :app order by h.id", appName(appUuid));
	}

	private static String appName(UUID appUuid) throws MetaDataRepositoryException {
		MetaInfo.MetaObject app = MetadataRepository.getINSTANCE().getMetaObjectByUUID(appUuid,
				WASecurityManager.get().getTOKEN());
		// An unknown or dropped application falls back to its UUID string, so its rows are keyed
		// by the UUID instead of the name.
		return app == null ? appUuid.getUUIDString() : app.getFullName();
	}

	/**
	 * Any runtime failure of the query becomes the checked repository exception. The clear in
	 * finally detaches the returned entities, so callers receive detached objects.
	 */
	private static <T> List<T> query(Class<T> type, String jpql, String app) throws MetaDataRepositoryException {
		EntityManager m = MetaDataDBOps.getManager();
		synchronized (m) {
			try {
				m.clear();
				return m.createQuery(jpql, type).setParameter("app", app).getResultList();
			} catch (RuntimeException e) {
				throw new MetaDataRepositoryException("Cannot read checkpoints: " + e.getMessage(), e);
			} finally {
				m.clear();
			}
		}
	}

	/**
	 * Removes the application's stored checkpoints older than the given checkpoint timestamp.
	 */
	public void removeTaldadexCheckpoints(UUID appUuid, long olderThan) {
		EntityManager m;
		try {
			m = MetaDataDBOps.getManager();
		} catch (MetaDataRepositoryException e) {
			logger.warn("Cannot remove the old checkpoints of {}: {}", appUuid, e.getMessage());
			return;
		}
		// Only rows strictly older are deleted. For example, rows at 100, 200 and 300 with
		// olderThan 300 leave just the row at 300. Failures are only logged.
		synchronized (m) {
			EntityTransaction txn = m.getTransaction();
			try {
				m.clear();
				txn.begin();
				m.createQuery("delete from TaldadexCheckpointEntry e where e.appUuid = :app and e.checkpointTimestamp < :ts")
						.setParameter("app", appUuid.getUUIDString()).setParameter("ts", olderThan).executeUpdate();
				txn.commit();
			} catch (RuntimeException e) {
				logger.warn("Cannot remove the old checkpoints of {}: {}", appUuid, e.getMessage());
			} finally {
				if (txn.isActive()) {
					txn.rollback();
				}
				m.clear();
			}
		}
	}

	/**
	 * Drops what was stored of the application's checkpoint of the given timestamp, a checkpoint
	 * that did not complete. False when it could not be dropped.
	 */
	public boolean clearPendingAppCheckpoint(UUID appUuid, long checkpointTimestamp) {
		EntityManager m;
		try {
			m = MetaDataDBOps.getManager();
		} catch (MetaDataRepositoryException e) {
			logger.warn("Cannot drop the pending checkpoint of {}: {}", appUuid, e.getMessage());
			return false;
		}
		synchronized (m) {
			EntityTransaction txn = m.getTransaction();
			try {
				m.clear();
				txn.begin();
				// Deletes the row whose timestamp equals the given one. The result is true
				// whenever the commit succeeds, including when no row matched, because the count
				// from executeUpdate is not checked.
				m.createQuery("delete from TaldadexCheckpointEntry e where e.appUuid = :app and e.checkpointTimestamp = :ts")
						.setParameter("app", appUuid.getUUIDString()).setParameter("ts", checkpointTimestamp).executeUpdate();
				txn.commit();
				return true;
			} catch (RuntimeException e) {
				logger.warn("Cannot drop the pending checkpoint of {}: {}", appUuid, e.getMessage());
				return false;
			} finally {
				if (txn.isActive()) {
					txn.rollback();
				}
				m.clear();
			}
		}
	}
}
