package com.alrivo.recovery;

import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.uuid.UUID;

import java.util.Collections;
import java.util.Map;

/**
 * The positions, per partition, that a component's input has to pass before it counts again after a restart: the
 * lowest high position of each partition in the given stemmas.
 */
public class WaitPosition {
    private final UUID componentId;
    private final Map<String, SourcePosition> partitionPositions;

    /**
     * @param componentId the component whose positions are waited on
     * @param stemmas checkpoint stemmas holding the component's positions
     */
    public WaitPosition(UUID componentId, Map<String, MutableStemma> stemmas) {
        this.componentId = componentId;
        // Only this component's positions count. Across all stemmas the lowest position of each
        // partition is kept, so the wait ends at the earliest point any of them recorded.
        this.partitionPositions = SourcePositionUtil.lowestPerPartition(SourcePositionUtil.sourceStemmas(componentId, stemmas.values()), false);
    }

    /**
     * @return true when no partition has a position left to wait for
     */
    public boolean isEmpty() {
        return partitionPositions.isEmpty();
    }

    /**
     * Whether an event lies at or before the positions waited for, i.e. was already taken in before the restart. The
     * event's positions of this component are compared per partition; a partition the event has passed is no longer
     * waited for. An event blocks only when it has positions and each of them is at or before the one waited for in
     * its partition.
     *
     * @param event an event reaching the component
     * @return true when the event is to be passed over
     */
    public boolean blocksEvent(WAEvent event) {
        if (event == null || event.position == null) {
            return false;
        }
        Map<String, SourcePosition> eventPositions = SourcePositionUtil.lowestPerPartition(
                SourcePositionUtil.sourceStemmas(componentId, Collections.singletonList(event.position)), false);
        boolean blocked = false;
        boolean passed = false;
        // Example: waiting for A at 10 and B at 5. An event at A 8 is blocked. An event at A 8 and
        // B 7 removes B and is let through, while A is still waited for.
        for (Map.Entry<String, SourcePosition> entry : eventPositions.entrySet()) {
            SourcePosition waitFor = partitionPositions.get(entry.getKey());
            if (waitFor != null && entry.getValue().compareTo(waitFor) <= 0) {
                blocked = true;
            } else {
                // Removal is lasting, so isEmpty turns true once every partition waited for has
                // been passed.
                partitionPositions.remove(entry.getKey());
                passed = true;
            }
        }
        // An event with no positions of this component blocks nothing.
        return blocked && !passed;
    }

    /**
     * @return the positions waited for
     */
    public PartitionedSourcePosition getPartitionedSourcePosition() {
        return new PartitionedSourcePosition(partitionPositions);
    }

    @Override
    public String toString() {
        return "WaitPosition{" + componentId + ": " + partitionPositions + "}";
    }
}
