/*
 * Measures end-to-end lag (LEE) per source for one target. Incoming batches leave a source LEE
 * entry keyed by event id. When that event is written, the entry is turned into a per-source
 * target entry stamped with the current time. Adapters that acknowledge in batches skip the id map
 * and pass sampled entries directly, and idle entries arrive without any id. All three maps are
 * shared across these calls, and every public method does nothing or returns null until init sets
 * running. Subscription targets never record any lag.
 */
package com.alrivo.runtime.lee;

import com.alrivo.event.SimpleEvent;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.proc.SourceProcess;
import com.alrivo.runtime.components.Target;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TargetLeeHelper {
    private static final Logger logger = LogManager.getLogger(TargetLeeHelper.class);
    private final Target target;
    private final MetaInfo.Target targetInfo;
    /**
     * Source LEE entries waiting for their event to be written, keyed by event id; an entry is
     * removed once its lag has been computed.
     */
    private final Map<UUID, SourceLeeEntry> sourceLeeMap;
    /**
     * One target entry per source UUID, created on the first computation for that source and
     * updated afterwards.
     */
    private final Map<UUID, TargetLeeEntry> targetLeeMap;
    /**
     * Cache of source UUID to full name, filled from metadata lookups so names are not fetched
     * again.
     */
    private final Map<UUID, String> sourceNameMap;
    private boolean running;
    private final boolean batchAcked;

    public TargetLeeHelper(Target target) {
        sourceLeeMap = new ConcurrentHashMap<UUID, SourceLeeEntry>();
        targetLeeMap = new ConcurrentHashMap<UUID, TargetLeeEntry>();
        sourceNameMap = new ConcurrentHashMap<UUID, String>();
        running = false;
        this.target = target;
        this.targetInfo = (MetaInfo.Target)target.getMetaInfo();
        // Fixed at construction: when true, the per-event id path is disabled and only the
        // sampled-map overload records lag.
        batchAcked = target.getAdapter() instanceof BatchAcknowledgeable;
    }

    public synchronized void init() {
        if (!running) {
            // Clearing only on the transition from stopped to running means a repeated init while
            // running keeps the collected entries.
            sourceLeeMap.clear();
            targetLeeMap.clear();
            sourceNameMap.clear();
            running = true;
        }
    }

    /**
     * close only stops recording; the maps keep their contents until the next init clears them.
     */
    public synchronized void close() {
        if (running) {
            running = false;
        }
    }

    /**
     * Starting at 100 makes the very first event without an id warn at once (counter 101), after
     * which the counter resets to 0 and warns again on the 100th such event.
     */
    private int nullEventIdCounter = 100;
    
    public void extractSourceLeeEntry(ITaskEvent event) {
        if (running && !targetInfo.isSubscription() && !batchAcked) {
            for (WAEvent waEvent : event.batch()) {
                // Events without a LEE entry, and payloads that are not a SimpleEvent, are skipped
                // silently.
                if (waEvent != null && waEvent.hasLeeEntry()) {
                    if (waEvent.data instanceof SimpleEvent) {
                        UUID eventId = ((SimpleEvent)waEvent.data).get_wa_SimpleEvent_ID();
                        if (eventId != null) {
                            // A duplicate event id replaces the earlier entry, so only the latest
                            // source entry for that id is kept.
                            sourceLeeMap.put(eventId, waEvent.getLeeEntry());
                        } else {
                            // Warn only once every 100 events without an id
                            if (++nullEventIdCounter >= 100) {
                                UUID sourceId = waEvent.getLeeEntry().getSource();
                                String sourceName = sourceNameMap.get(sourceId);
                                if (sourceName == null) {
                                    try {
                                        MetaInfo.Source sourceInfo = (MetaInfo.Source) MetadataRepository.getINSTANCE().getMetaObjectByUUID(sourceId, WASecurityManager.get().getTOKEN());
                                        sourceName = sourceInfo.getFullName();
                                        sourceNameMap.put(sourceId, sourceName);
                                    } catch (MetaDataRepositoryException e) {
                                        // If the lookup fails, the UUID text is used for this
                                        // warning only and is not cached, so the next warning
                                        // tries the lookup again.
                                        sourceName = sourceId.toString();
                                    }
                                }
                                logger.warn("Target: " + target.getMetaFullName() + ", incoming event from source: " + sourceName +
                                        " has a LEE entry but no event Id, can't compute LEE.");
                                nullEventIdCounter = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the source entry saved by extractSourceLeeEntry for this id. If one exists, its lag is
     * computed and the entry is then removed. Ids that were never captured, or were already
     * handled, do nothing.
     */
    public void computeTargetLeeEntry(UUID eventId) {
        if (running && eventId != null && !batchAcked) {
            SourceLeeEntry sourceLeeEntry = sourceLeeMap.get(eventId);
            if (sourceLeeEntry != null) {
                computeTargetLeeEntry(sourceLeeEntry, false, eventId);
                sourceLeeMap.remove(eventId);
            }
        }
    }

    /**
     * Batch-acknowledging path: the caller supplies the sampled id-to-entry pairs, so sourceLeeMap
     * is not consulted. Pairs with a null id or null entry are ignored.
     */
    public void computeTargetLeeEntry(Map<UUID, SourceLeeEntry> sampledEvents) {
        if (running && batchAcked) {
            for (Map.Entry<UUID,SourceLeeEntry> leeEntry : sampledEvents.entrySet()) {
                UUID eventId = leeEntry.getKey();
                SourceLeeEntry sourceLeeEntry = leeEntry.getValue();
                if(eventId != null && sourceLeeEntry != null){
                    computeTargetLeeEntry(sourceLeeEntry, false, eventId);
                }
            }
        }
    }

    /**
     * Idle path: records lag with isIdle set and no event id, so logs show "N/A" for the event.
     */
    public void computeTargetLeeEntry(SourceLeeEntry sourceLeeEntry) {
        computeTargetLeeEntry(sourceLeeEntry, true, null);
    }

    /**
     * Same throttle as nullEventIdCounter, applied to negative lag warnings.
     */
    private int negativeLeeCounter = 100;

    /**
     * Shared core of the public overloads. It creates or updates the target entry for the entry's
     * source, then logs the lag, which is the current time minus the source timestamp. For
     * example, a source timestamp of 1000 read at 1250 gives 250 ms.
     */
    private void computeTargetLeeEntry(SourceLeeEntry sourceLeeEntry, boolean isIdle, UUID eventId) {
        if (running && !targetInfo.isSubscription()) {
            long targetTimeStamp = System.currentTimeMillis();
            TargetLeeEntry targetLeeEntry = targetLeeMap.get(sourceLeeEntry.getSource());
            boolean leeComputed = true;
            if (targetLeeEntry == null) {
                try {
                    MetaInfo.Source sourceInfo = (MetaInfo.Source) MetadataRepository.getINSTANCE().getMetaObjectByUUID(sourceLeeEntry.getSource(), WASecurityManager.get().getTOKEN());
                    sourceNameMap.put(sourceInfo.uuid, sourceInfo.getFullName());
                    BirthTimestampType btsType = SourceProcess.supportsBirthTimestamp(sourceInfo.adapterClassName);
                    // Sources whose adapter reports no birth timestamp support are treated as
                    // Observed.
                    if (btsType == BirthTimestampType.NotSupported)
                        btsType = BirthTimestampType.Observed;
                    targetLeeEntry = new TargetLeeEntry(targetInfo.uuid, targetTimeStamp, sourceLeeEntry, btsType, isIdle);
                    targetLeeMap.put(sourceLeeEntry.getSource(), targetLeeEntry);
                } catch (MetaDataRepositoryException e) {
                    logger.error("Target: " + target.getMetaFullName() + ", can't find source with UUID: " + sourceLeeEntry.getSource() + ", LEE not computed.");
                    // No target entry is stored on failure, so the next event from this source
                    // retries the metadata lookup.
                    leeComputed = false;
                }
            } else {
                targetLeeEntry.update(targetTimeStamp, sourceLeeEntry, isIdle);
            }
            if (leeComputed) {
                String sourceName = sourceNameMap.get(sourceLeeEntry.getSource());
                if (sourceName == null) {
                    sourceName = sourceLeeEntry.getSource().toString();
                }
                long lee = targetTimeStamp - sourceLeeEntry.getTimeStamp();
                // A negative value occurs when the source timestamp is later than this host's
                // clock; for example, a source timestamp of 2000 read at 1500 gives -500.
                if (lee < 0 && ++negativeLeeCounter >= 100) {
                    logger.warn("Target: " + target.getMetaFullName() + ", at timestamp: " + targetTimeStamp + ", End-to-End Lag (LEE) is negative for event: " +
                            (eventId == null ? "N/A" : eventId) + ", from source: " + sourceName + ", at timestamp: " + sourceLeeEntry.getTimeStamp() + ", value (ms): " + lee +
                            ". Clock in the external source system may be ahead of Corvella target system.");
                    negativeLeeCounter = 0;
                }
                logger.trace("Target: {}, at timestamp: {}, LEE entry for event: {}, from source: {}, at timestamp: {}, value (ms): {}.",
                        target.getMetaFullName(), targetTimeStamp, eventId == null ? "N/A" : eventId, sourceName, sourceLeeEntry.getTimeStamp(), lee);
            }
        }
    }

    /**
     * Returns null when not running. Otherwise it collects one monitor entry per source, leaving
     * out sources whose target entry yields no monitor entry. The result can be an empty list if
     * no lag has been computed yet.
     */
    public LeeMonitorMetrics getLagEnd2End() {
        if (!running) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Target: " + target.getMetaFullName() + ", LEE queue size: " + sourceLeeMap.size());
        }
        List<MonitorLeeEntry> monLeeList = new ArrayList<MonitorLeeEntry>();
        for (TargetLeeEntry targetLeeEntry : targetLeeMap.values()) {
            MonitorLeeEntry monLeeEntry = targetLeeEntry.getMonitorLeeEntry();
            if (monLeeEntry != null) {
                monLeeList.add(monLeeEntry);
            }
        }
        return new LeeMonitorMetrics(monLeeList);
    }
}
