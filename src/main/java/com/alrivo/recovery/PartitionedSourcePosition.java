package com.alrivo.recovery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A source position kept separately for each partition of a source, keyed by partition.
 */
public class PartitionedSourcePosition extends SourcePosition {
    private static final long serialVersionUID = -1466306846553604317L;

    private HashMap<String, SourcePosition> sourcePositions;

    @SuppressWarnings("unused")
    private PartitionedSourcePosition() {
        // Starts with an empty map, so get and compareTo never meet a null map.
        this.sourcePositions = new HashMap<>();
    }

    public PartitionedSourcePosition(Map<String, SourcePosition> sourcePositions) {
        this.sourcePositions = new HashMap<>(sourcePositions);
    }

    /**
     * @return the position of each partition, read-only
     */
    public Map<String, SourcePosition> getSourcePositions() {
        return Collections.unmodifiableMap(sourcePositions);
    }

    /**
     * @param partition the partition key
     * @return the position of that partition, or null when the partition has none
     */
    public SourcePosition get(String partition) {
        return sourcePositions.get(partition);
    }

    /**
     * This position is greater when any of its partitions is ahead of the other's or absent from it; it is less when
     * none is ahead and some partition is behind; otherwise the two are equal. A null or non-partitioned other
     * position is always less.
     */
    @Override
    public int compareTo(SourcePosition otherPosition) {
        // Any other kind of position, null included, ranks below this one.
        if (!(otherPosition instanceof PartitionedSourcePosition)) {
            return 1;
        }
        PartitionedSourcePosition other = (PartitionedSourcePosition) otherPosition;
        boolean behind = false;
        // Only this side's partitions are checked. For example, {a:5,b:3} against {a:5,b:4} gives
        // -1; against {a:5} it gives 1; and {a:5} against {a:5,b:4} gives 0.
        for (Map.Entry<String, SourcePosition> entry : sourcePositions.entrySet()) {
            SourcePosition otherPartitionPosition = other.get(entry.getKey());
            int cmp = SourcePositionUtil.compare(entry.getValue(), otherPartitionPosition);
            // A partition missing from the other side makes this position greater, whatever its
            // own value.
            if (otherPartitionPosition == null || cmp > 0) {
                return 1;
            }
            if (cmp < 0) {
                behind = true;
            }
        }
        return behind ? -1 : 0;
    }
}
