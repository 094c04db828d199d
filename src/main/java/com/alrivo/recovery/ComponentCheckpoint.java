package com.alrivo.recovery;

import com.alrivo.uuid.UUID;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The checkpoint of one component at one time: its stemmas, keyed by distribution id (null for the default
 * distribution).
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ComponentCheckpoint implements Serializable {
    private static final long serialVersionUID = -2512335364440405935L;

    /**
     * Auto-detection is off, so only fields annotated like this one are written to and read from
     * JSON.
     */
    @JsonProperty("timestamp")
    private long timestamp;

    @JsonProperty("componentUuid")
    private UUID componentUuid;

    @JsonProperty("checkpointStemmas")
    private HashMap<String, ImmutableStemma> checkpointStemmas = new HashMap<>();

    /**
     * Used only by deserialization, which then fills the annotated fields.
     */
    @SuppressWarnings("unused")
    private ComponentCheckpoint() {
    }

    /**
     * A checkpoint without position.
     */
    public ComponentCheckpoint(long timestamp, UUID componentUuid) {
        this.timestamp = timestamp;
        this.componentUuid = componentUuid;
    }

    /**
     * @param timestamp the checkpoint time
     * @param componentUuid the component
     * @param checkpointStemmas the component's stemmas; two with the same distribution id are low-merged into one
     */
    public ComponentCheckpoint(long timestamp, UUID componentUuid, Set<ImmutableStemma> checkpointStemmas) {
        this(timestamp, componentUuid);
        // Merged stemmas keyed by component and then distribution id. This is filled only when a
        // distribution id occurs more than once.
        Map<UUID, Map<String, MutableStemma>> duplicates = new HashMap<>();
        for (ImmutableStemma stemma : checkpointStemmas) {
            // The first stemma for each distribution id is kept here. A merged stemma replaces it
            // after the loop.
            ImmutableStemma known = this.checkpointStemmas.putIfAbsent(stemma.getDistributionID(), stemma);
            if (known == null) {
                continue;
            }
            // The map is keyed by distribution id alone, so two components sharing one id cannot
            // both be kept.
            if (!known.getComponentID().equals(stemma.getComponentID())) {
                throw new IllegalArgumentException("Stemmas of components " + known.getComponentID() + " and " + stemma.getComponentID()
                        + " share distribution " + stemma.getDistributionID() + " in the checkpoint of " + componentUuid);
            }
            // The stemma kept by putIfAbsent enters the merge only on its first duplicate. Later
            // duplicates find it already merged.
            if (!duplicates.getOrDefault(known.getComponentID(), Collections.emptyMap()).containsKey(known.getDistributionID())) {
                Stemma.recursiveLowMergeStemmas(known, duplicates);
            }
            Stemma.recursiveLowMergeStemmas(stemma, duplicates);
        }
        // Each merged stemma overwrites the one kept under its distribution id. Distributions
        // without duplicates keep their stemma as given.
        for (Map<String, MutableStemma> componentStemmas : duplicates.values()) {
            for (ImmutableStemma stemma : ImmutableStemma.from(componentStemmas.values())) {
                this.checkpointStemmas.put(stemma.getDistributionID(), stemma);
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getComponentUuid() {
        return componentUuid;
    }

    /**
     * @return the stemmas keyed by distribution id, read-only
     */
    public Map<String, ImmutableStemma> getCheckpointStemmas() {
        return Collections.unmodifiableMap(checkpointStemmas);
    }

    /**
     * @return true when the checkpoint holds no stemma
     */
    public boolean isEmpty() {
        return checkpointStemmas.isEmpty();
    }

    /**
     * @param sourceUuid a source of this component (or the component itself)
     * @return for each partition of the source the lowest low position found in the stemmas, or null when they hold
     *         none
     */
    public PartitionedSourcePosition getLowestPartitionedSourcePosition(UUID sourceUuid) {
        // true selects low positions. Stemmas of other components are searched through their
        // parents.
        Map<String, SourcePosition> partitions = SourcePositionUtil.lowestPerPartition(
                SourcePositionUtil.sourceStemmas(sourceUuid, checkpointStemmas.values()), true);
        // When no position is found, the result is null rather than an empty partitioned position.
        return partitions.isEmpty() ? null : new PartitionedSourcePosition(partitions);
    }

    @Override
    public String toString() {
        return "ComponentCheckpoint{" + componentUuid + " at " + timestamp + ": " + checkpointStemmas.values() + "}";
    }
}
