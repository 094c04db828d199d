/*
 * Removes metadata objects of any dropped status, for every entity type, by running
 * DroppedObjectsCleaner tasks on their own threads. For each type, one cleaner gets the whole set,
 * or, above 1000 objects, one cleaner gets each chunk. All threads share one list that is joined
 * and cleared each time it reaches four, so no more than four cleaners run at once. The remaining
 * threads are joined at the end.
 */
import com.alrivo.metaRepository.DroppedObjectsCleaner;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class v_4_2_0__8__postgres_clean_mdr extends Migrator {

    private static Logger logger = LogManager.getLogger(v_4_2_0__8__postgres_clean_mdr.class);

    @Override
    public void migrate() throws Exception {
        cleanMDR();
    }

    /**
     * A MetaDataRepositoryException skips only the current entity type, and any other exception
     * ends the whole pass. Both are only logged, so migrate never fails because of cleaning.
     */
    private void cleanMDR() {
        try {
            MetadataRepository metadataRepository = getMetadataRepository();
            List<Thread> activeThreads = new ArrayList<>();
            for (EntityType entityType : EntityType.class.getEnumConstants()) {
                try {
                    // A null set starts nothing for this type. An empty set still starts one
                    // cleaner, over an empty list.
                    Set<MetaInfo.MetaObject> setOfMetaObjects = metadataRepository.getMetaObjectsOfAnyDroppedStatusByEntityType(entityType, WASecurityManager.get().getTOKEN());
                    if (setOfMetaObjects != null) {
                        // The chunks below are subList views of this copy, so it must not change
                        // while cleaner threads run.
                        List<MetaInfo.MetaObject> metaObjects = new ArrayList(setOfMetaObjects);
                        if (metaObjects != null) {
                            if (metaObjects.size() > 1000) {
                                int size = metaObjects.size();
                                // For 2500 objects, NUM_SUBTASKS is 3 and the step is 2500 / 3 =
                                // 833. The ranges are 0-833, 833-1666 and 1666-2500, and the last
                                // one takes the extra object.
                                int NUM_SUBTASKS = size / 1000 + 1;
                                for (int i = 0; i < NUM_SUBTASKS; i++) {
                                    // the last chunk takes the remainder left by the integer division
                                    int end = (i == NUM_SUBTASKS - 1) ? size : (i + 1) * (size / NUM_SUBTASKS);
                                    Thread t = new Thread(new DroppedObjectsCleaner(metaObjects.subList(i * (size / NUM_SUBTASKS), end), entityType));
                                    t.start();
                                    activeThreads.add(t);
                                    // activeThreads is shared by both branches and all entity
                                    // types, so a batch can mix types. At four threads, all are
                                    // joined and the list is cleared before any more start.
                                    if (activeThreads.size() % 4 == 0) {
                                        for (Thread t1 : activeThreads) {
                                            try {
                                                t1.join();
                                            } catch (InterruptedException e) {
                                                logger.error(e);
                                            }
                                        }
                                        activeThreads.clear();
                                    }
                                }
                            } else {
                                // Sets of 1000 objects or fewer go to a single cleaner thread.
                                Thread t = new Thread(new DroppedObjectsCleaner(metaObjects, entityType));
                                t.start();
                                activeThreads.add(t);
                                if (activeThreads.size() % 4 == 0) {
                                    for (Thread t1 : activeThreads) {
                                        try {
                                            t1.join();
                                        } catch (InterruptedException e) {
                                            logger.error(e);
                                        }
                                    }
                                    activeThreads.clear();
                                }
                            }
                        } else {
                            logger.info("No {} Meta Objects from MDR were found for inconsistency check.", entityType);
                        }
                    }
                } catch (MetaDataRepositoryException e) {
                    logger.error(e);
                }
            }
            // Joins the last batch of fewer than four threads. An interrupted join is only logged,
            // and the next thread is then joined.
            for (Thread t : activeThreads) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    logger.error(e);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
