package com.alrivo.recovery;

import com.alrivo.uuid.UUID;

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
        this.partitionPositions = SourcePositionUtil.lowestPerPartition(SourcePositionUtil.sourceStemmas(componentId, stemmas.values()), false);
    }

    /**
     * @return true when no partition has a position left to wait for
     */
    public boolean isEmpty() {
        return partitionPositions.isEmpty();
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
