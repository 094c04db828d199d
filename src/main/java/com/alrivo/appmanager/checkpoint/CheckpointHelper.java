/*
 * Keeps one process-wide registry, keyed by application UUID, that pairs each application's
 * LateCheckpointExecutor with its CheckpointMetricsPublisher. scheduleLateCheckpointTask is the
 * only method that creates an entry, so it must run for an application before the other calls have
 * any effect. Most other methods look up the pair and quietly do nothing when the UUID is unknown;
 * getCheckpointType instead assumes the entry exists. Scheduling both arms the executor and
 * records the injection time on the publisher, which the publisher later uses to work out
 * checkpoint duration.
 */
package com.alrivo.appmanager.checkpoint;

import com.alrivo.runtime.Pair;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.Map;

public class CheckpointHelper {
    /**
     * Entries are added only by scheduleLateCheckpointTask and nothing here removes them, so an
     * entry stays after shutDownExecutor and is reused if the same UUID is scheduled again.
     */
    private Map<UUID, Pair<LateCheckpointExecutor, CheckpointMetricsPublisher>> appLateCheckpointExecutorMap = null;
    private static CheckpointHelper checkpointHelperInstance = null;

    /**
     * Lazily creates the single instance with a null check, then a second null check under the
     * class lock, so threads that race on the first call still end up sharing one instance.
     */
    public static CheckpointHelper get() {
        if (checkpointHelperInstance == null) {
            synchronized (CheckpointHelper.class) {
                if (checkpointHelperInstance == null)
                    checkpointHelperInstance = new CheckpointHelper();
            }
        }
        return checkpointHelperInstance;
    }

    private CheckpointHelper() {
        appLateCheckpointExecutorMap = new HashMap<>();
    }

    /**
     * Reuses an existing pair, or creates and registers a new one on the first call for this UUID;
     * in both branches the executor is scheduled before the publisher's start time is set, and the
     * publisher counts an injection only while its type is "normal".
     */
    public void scheduleLateCheckpointTask(MetaInfo.Flow application, long checkpointTimestamp) {
        Pair<LateCheckpointExecutor, CheckpointMetricsPublisher> executorMetricsPublisherPair = appLateCheckpointExecutorMap.get(application.getUuid());
        if (executorMetricsPublisherPair != null) {
            LateCheckpointExecutor lateCheckpointExecutor = executorMetricsPublisherPair.first;
            lateCheckpointExecutor.schedule(checkpointTimestamp);
            CheckpointMetricsPublisher metricsPublisher = executorMetricsPublisherPair.second;
            metricsPublisher.setCheckpointStartTimestamp(checkpointTimestamp);
        } else {
            executorMetricsPublisherPair = new Pair<>();
            LateCheckpointExecutor lateCheckpointExecutor = new LateCheckpointExecutor(application);
            executorMetricsPublisherPair.first = lateCheckpointExecutor;
            CheckpointMetricsPublisher metricsPublisher = new CheckpointMetricsPublisher(application);
            executorMetricsPublisherPair.second = metricsPublisher;
            appLateCheckpointExecutorMap.put(application.getUuid(), executorMetricsPublisherPair);

            lateCheckpointExecutor.schedule(checkpointTimestamp);
            metricsPublisher.setCheckpointStartTimestamp(checkpointTimestamp);
        }
    }

    /**
     * An unknown UUID is a no-op; the entry and its publisher stay in the map.
     */
    public void cancelLateCheckpointTask(UUID applicationUUID) {
        Pair<LateCheckpointExecutor, CheckpointMetricsPublisher> executorMetricsPublisherPair = appLateCheckpointExecutorMap.get(applicationUUID);
        if (executorMetricsPublisherPair != null) {
            LateCheckpointExecutor lateCheckpointExecutor = executorMetricsPublisherPair.first;
            lateCheckpointExecutor.cancel();
        }
    }

    /**
     * Passes the new timestamp to the executor's delay; the publisher's start time is not updated
     * here.
     */
    public void delayLateCheckpointTask(UUID applicationUUID, long checkpointTimestamp) {
        Pair<LateCheckpointExecutor, CheckpointMetricsPublisher> executorMetricsPublisherPair = appLateCheckpointExecutorMap.get(applicationUUID);
        if (executorMetricsPublisherPair != null) {
            LateCheckpointExecutor lateCheckpointExecutor = executorMetricsPublisherPair.first;
            lateCheckpointExecutor.delay(checkpointTimestamp);
        }
    }

    /**
     * Only the executor is shut down; the publisher and the map entry are kept.
     */
    public void shutDownExecutor(UUID applicationUUID) {
        Pair<LateCheckpointExecutor, CheckpointMetricsPublisher> executorMetricsPublisherPair = appLateCheckpointExecutorMap.get(applicationUUID);
        if (executorMetricsPublisherPair != null) {
            LateCheckpointExecutor lateCheckpointExecutor = executorMetricsPublisherPair.first;
            lateCheckpointExecutor.shutDown();
        }
    }

    /**
     * Unlike the other lookups this expects an entry: with assertions off, an unknown UUID makes
     * the access to .second throw NullPointerException, so callers must schedule first.
     */
    public String getCheckpointType(UUID applicationUUID) {
        Pair<LateCheckpointExecutor, CheckpointMetricsPublisher> executorMetricsPublisherPair = appLateCheckpointExecutorMap.get(applicationUUID);
        assert (executorMetricsPublisherPair != null);
        CheckpointMetricsPublisher checkpointMetricsPublisher = executorMetricsPublisherPair.second;
        assert (checkpointMetricsPublisher != null);
        return checkpointMetricsPublisher.getCheckpointType();
    }

    /**
     * The current wall-clock time is passed as the approximate moment the checkpoint was recorded.
     */
    public void publishMetrics(UUID applicationUUID, boolean checkpointRecorded) {
        Pair<LateCheckpointExecutor, CheckpointMetricsPublisher> executorMetricsPublisherPair = appLateCheckpointExecutorMap.get(applicationUUID);
        if (executorMetricsPublisherPair != null) {
            CheckpointMetricsPublisher checkpointMetricsPublisher = executorMetricsPublisherPair.second;
            assert (checkpointMetricsPublisher != null);
            checkpointMetricsPublisher.publishMetrics(checkpointRecorded, System.currentTimeMillis());
        }
    }

    public void resetCheckpointType(UUID applicationUUID) {
        Pair<LateCheckpointExecutor, CheckpointMetricsPublisher> executorMetricsPublisherPair = appLateCheckpointExecutorMap.get(applicationUUID);
        if (executorMetricsPublisherPair != null) {
            CheckpointMetricsPublisher checkpointMetricsPublisher = executorMetricsPublisherPair.second;
            assert (checkpointMetricsPublisher != null);
            checkpointMetricsPublisher.resetCheckpointType();
        }
    }

    /**
     * Marks the publisher "late" so that the next recorded checkpoint updates the late counters;
     * publishMetrics sets it back to "normal".
     */
    public void setCheckpointTypeToLate(UUID applicationUUID) {
        Pair<LateCheckpointExecutor, CheckpointMetricsPublisher> executorMetricsPublisherPair = appLateCheckpointExecutorMap.get(applicationUUID);
        if (executorMetricsPublisherPair != null) {
            CheckpointMetricsPublisher checkpointMetricsPublisher = executorMetricsPublisherPair.second;
            assert (checkpointMetricsPublisher != null);
            checkpointMetricsPublisher.setCheckpointTypeToLate();
        }
    }

    /**
     * Counts a late injection and moves the publisher's status along; the publisher's status must
     * already be set by an earlier setCheckpointStartTimestamp.
     */
    public void changeMetricsValue(UUID applicationUUID) {
        Pair<LateCheckpointExecutor, CheckpointMetricsPublisher> executorMetricsPublisherPair = appLateCheckpointExecutorMap.get(applicationUUID);
        if (executorMetricsPublisherPair != null) {
            CheckpointMetricsPublisher checkpointMetricsPublisher = executorMetricsPublisherPair.second;
            assert (checkpointMetricsPublisher != null);
            checkpointMetricsPublisher.changeMetricsValue();
        }
    }

}
