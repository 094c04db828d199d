/*
 * Keeps two positions for each source, each stored with a millisecond timestamp: the restart
 * position and the current position. init must run first with the full source list, because it
 * seeds both maps, and updateSourcePositions and hasAdvancedFromRestartPosition only log a warning
 * for IDs that are not in the maps. Each update turns a checkpoint into its lowest partitioned
 * position. It moves a stored pair forward only when hasAdvanced reports progress on some
 * partition, and then updates the pair in place. Callers can then ask whether the current position
 * has moved past the restart position, and when the restart position was last set.
 */
package com.alrivo.runtime.alert;

import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.PartitionedSourcePosition;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.components.Source;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckpointAlertHelper {
    private static final Logger logger = LogManager.getLogger(CheckpointAlertHelper.class);

    /**
     * Keyed by source meta ID; each value is a mutable pair of (lowest partitioned position,
     * timestamp in ms) that updateSourcePositions changes in place rather than replacing.
     */
    private final Map<UUID, Pair<PartitionedSourcePosition, Long>> sourceRestartPositions
            = new HashMap<>();
    private final Map<UUID, Pair<PartitionedSourcePosition, Long>> sourceCurrentPositions
            = new HashMap<>();

    public void init(List<Source> sources) {
        sourceRestartPositions.clear();
        sourceCurrentPositions.clear();
        for (Source source : sources) {
            // The time is read once per source, so sources seeded in the same call can get
            // slightly different timestamps.
            long now = System.currentTimeMillis();
            // A null position means "no position yet", so the first non-empty checkpoint always
            // counts as an advance.
            sourceRestartPositions.put(source.getMetaID(), new Pair<>(null, now));
            sourceCurrentPositions.put(source.getMetaID(), new Pair<>(null, now));
        }
    }

    public void updateSourcePositions(final UUID sourceId, final ComponentCheckpoint sourceRestartCheckpoint,
                                      final ComponentCheckpoint sourceCurrentCheckpoint) {
        // A null checkpoint becomes a null position, and hasAdvanced then returns false, so
        // getTimestamp is never called on a null checkpoint below.
        PartitionedSourcePosition sourceRestartPosition = checkpoint2SourcePosition(sourceRestartCheckpoint);
        PartitionedSourcePosition sourceCurrentPosition = checkpoint2SourcePosition(sourceCurrentCheckpoint);
        Pair<PartitionedSourcePosition, Long> sourceRestartPositionPair = sourceRestartPositions.get(sourceId);
        if (sourceRestartPositionPair == null) {
            logger.warn("Source UUID not found in restart positions list: {}", sourceId);
        } else {
            // The restart pair moves only when the new restart position is ahead on some
            // partition, and it takes that checkpoint's timestamp.
            if (hasAdvanced(sourceRestartPositionPair.first, sourceRestartPosition)) {
                sourceRestartPositionPair.first = sourceRestartPosition;
                sourceRestartPositionPair.second = sourceRestartCheckpoint.getTimestamp();
            } else if (hasNoPosition(sourceRestartPositionPair.first) && !hasNoPosition(sourceCurrentPosition)) {
                sourceRestartPositionPair.first = sourceCurrentPosition;
                sourceRestartPositionPair.second = sourceCurrentCheckpoint.getTimestamp();
            }
        }
        Pair<PartitionedSourcePosition, Long> sourceCurrentPositionPair = sourceCurrentPositions.get(sourceId);
        if (sourceCurrentPositionPair == null) {
            logger.warn("Source UUID not found in current positions list: {}", sourceId);
        } else {
            if (hasAdvanced(sourceCurrentPositionPair.first, sourceCurrentPosition)) {
                sourceCurrentPositionPair.first = sourceCurrentPosition;
                sourceCurrentPositionPair.second = sourceCurrentCheckpoint.getTimestamp();
            }
        }
    }

    /**
     * Looks up the lowest partitioned position that the checkpoint holds for its own component
     * UUID.
     */
    public PartitionedSourcePosition checkpoint2SourcePosition(ComponentCheckpoint componentCheckpoint) {
        if (componentCheckpoint == null) {
            return null;
        }

        return componentCheckpoint.getLowestPartitionedSourcePosition(componentCheckpoint.getComponentUuid());

    }

    /**
     * A null position, a null partition map and an empty map are all treated the same way, as "no
     * position".
     */
    private boolean hasNoPosition(PartitionedSourcePosition sourcePosition) {
        return (sourcePosition == null ||
                sourcePosition.getSourcePositions() == null ||
                sourcePosition.getSourcePositions().isEmpty());
    }

    /**
     * True if the new position has any partition that the previous one lacks, or whose position
     * compares greater; partitions that went back or are missing from the new one are ignored.
     * Example: prev {p0:5, p1:7} and new {p0:5, p1:8} gives true through p1, while new {p0:4}
     * gives false.
     */
    private boolean hasAdvanced(PartitionedSourcePosition prevSourcePosition,
                                PartitionedSourcePosition newSourcePosition) {
        if (hasNoPosition(newSourcePosition)) {
            return false;
        }
        if (hasNoPosition(prevSourcePosition)) {
            return true;
        }

        for (Map.Entry<String, SourcePosition> newPartPositionEntry :
                newSourcePosition.getSourcePositions().entrySet()) {
            SourcePosition prevPartPosition = prevSourcePosition.get(newPartPositionEntry.getKey());
            if (prevPartPosition == null ||
                    newPartPositionEntry.getValue().compareTo(prevPartPosition) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * For an unknown ID both lookups fall back to null, and hasAdvanced returns false because the
     * current position is empty.
     */
    public boolean hasAdvancedFromRestartPosition(final UUID sourceId) {
        PartitionedSourcePosition sourceRestartPosition = null;
        PartitionedSourcePosition sourceCurrentPosition = null;
        Pair<PartitionedSourcePosition, Long> sourceRestartPositionPair = sourceRestartPositions.get(sourceId);
        Pair<PartitionedSourcePosition, Long> sourceCurrentPositionPair = sourceCurrentPositions.get(sourceId);
        if (sourceRestartPositionPair == null) {
            logger.warn("Source UUID not found in restart positions list: {}", sourceId);
        } else {
            sourceRestartPosition = sourceRestartPositionPair.first;
        }
        if (sourceCurrentPositionPair == null) {
            logger.warn("Source UUID not found in current positions list: {}", sourceId);
        } else {
            sourceCurrentPosition = sourceCurrentPositionPair.first;
        }

        return hasAdvanced(sourceRestartPosition, sourceCurrentPosition);
    }

    /**
     * Returns null for an unknown source; otherwise it is the init time or the timestamp of the
     * checkpoint that last set the restart position.
     */
    public Long getSourceRestartPositionTimestamp(UUID sourceId) {
        Pair<PartitionedSourcePosition, Long> sourceRestartPositionPair = sourceRestartPositions.get(sourceId);
        if (sourceRestartPositionPair != null) {
            return sourceRestartPositionPair.second;
        }
        return null;
    }
}
