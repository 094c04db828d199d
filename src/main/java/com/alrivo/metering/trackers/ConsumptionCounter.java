/*
 * Counts batches handled by a flow component while skipping batches already covered by a stored
 * consumption checkpoint. initialize fetches that checkpoint, remotely when on a client member,
 * and turns it into a WaitPosition. count then withholds batches until one holds an event past
 * that position. If initialize is never called, waitPosition stays null and every batch is
 * counted. Only counter is atomic; waitPosition, skipped and isWaitingOver are plain fields.
 */
package com.alrivo.metering.trackers;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.MutableStemma;
import com.alrivo.recovery.PartitionedSourcePosition;
import com.alrivo.recovery.WaitPosition;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsumptionCounter {
    private static final Logger logger = LogManager.getLogger(ConsumptionCounter.class);
    private final FlowComponent component;
    /**
     * Grows by at most one per count call, so it counts batches rather than individual events.
     */
    private final AtomicLong counter = new AtomicLong(0);
    private ComponentCheckpoint startChkpt = null;
    private WaitPosition waitPosition = null;
    /**
     * Number of batches in which every event was still blocked by the wait position.
     */
    private long skipped = 0;
    private boolean isWaitingOver = false;

    public ConsumptionCounter(FlowComponent component) {
        this.component = component;
    }

    /**
     * Returns null when there is no checkpoint or its position is empty; otherwise it returns the
     * partitioned source position to start from.
     */
    public PartitionedSourcePosition initialize() {
        if (HazelcastSingleton.isClientMember()) {
            startChkpt = (ComponentCheckpoint) DistributedExecutionManager
                                               .execOnAny(HazelcastSingleton.get(),
                                                         new MeteringDb.RemoteGetConsumptionChkpt(component.getMetaID()));
        }else {
            startChkpt = MeteringDb.get().getConsumptionChkpt(component.getMetaID());
        }

        if(startChkpt == null || startChkpt.isEmpty()) {
            return null;
        }

        // Assigned before the emptiness check, so an empty position is still held and is handled
        // by the first count call.
        waitPosition = toWaitPosition(startChkpt);
        if(waitPosition == null || waitPosition.isEmpty()) {
            return null;
        }else {
            return waitPosition.getPartitionedSourcePosition();
        }
    }

    private WaitPosition toWaitPosition(ComponentCheckpoint chkpt) {
        Map<String,ImmutableStemma> immStemmas = chkpt.getCheckpointStemmas();
        Map<String,MutableStemma> mutStemmas = MutableStemma.from(immStemmas);
        return new WaitPosition(component.getMetaID(), mutStemmas);
    }

    /**
     * Once waitPosition is null, each call adds one, and the first such call logs how many batches
     * were skipped.
     */
    public void count(ITaskEvent taskEvent) {
        if(waitPosition == null) {
            counter.getAndIncrement();
            if(!isWaitingOver) {
                isWaitingOver = true;
                if(skipped > 0) {
                    logger.warn("Consumption counter for component: {} skipped: {} events.", component.getMetaFullName(), skipped);
                }
            }
            return;
        }
        if(!waitPosition.isEmpty()) {
            IBatch batch = taskEvent.batch();
            skipped++;
            // For a batch of three events where the first two are blocked and the third is not,
            // the counter rises by one and the earlier skipped++ is undone; if all three are
            // blocked, skipped stays raised. Each element is cast to WAEvent.
            for(Object event: batch) {
                if(waitPosition.blocksEvent((WAEvent) event)) {
                    // still blocked
                    continue;
                }else {
                    // found an event past the wait position, count this batch
                    counter.getAndIncrement();
                    skipped--;
                    break;
                }
            }
        }else {
            // Reached when initialize left an empty position; it is cleared so later calls take
            // the plain counting path.
            waitPosition = null;
            counter.getAndIncrement();
        }
    }

    public long getCount() {
        return counter.get();
    }
}
