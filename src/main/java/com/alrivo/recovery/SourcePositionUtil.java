package com.alrivo.recovery;

import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the positions of one source inside checkpoint stemmas.
 */
public final class SourcePositionUtil {

    /**
     * Partition key used for a stemma without a distribution id.
     */
    static final String NO_PARTITION = "*";

    private SourcePositionUtil() {
    }

    /**
     * @param sourceUuid the source
     * @param stemmas the checkpoint stemmas, keyed by distribution id
     * @return the lowest of the high positions the stemmas hold for the source, or null when they hold none
     */
    public static SourcePosition getHighSourcePosition(UUID sourceUuid, Map<String, ImmutableStemma> stemmas) {
        if (stemmas == null) {
            return null;
        }
        SourcePosition result = null;
        // The lowest high across all partitions wins. A null high is skipped here rather than
        // counting as lowest.
        for (Stemma stemma : sourceStemmas(sourceUuid, stemmas.values())) {
            SourcePosition high = stemma.getHighSourcePosition();
            if (high != null && (result == null || high.compareTo(result) < 0)) {
                result = high;
            }
        }
        return result;
    }

    /**
     * @param sourceUuid the source
     * @param stemmas the checkpoint stemmas, keyed by distribution id
     * @return for each partition of the source the lowest high position, or null when the stemmas hold none
     */
    public static PartitionedSourcePosition getHighPartitionedSourcePosition(UUID sourceUuid, Map<String, ImmutableStemma> stemmas) {
        if (stemmas == null) {
            return null;
        }
        Map<String, SourcePosition> partitions = lowestPerPartition(sourceStemmas(sourceUuid, stemmas.values()), false);
        return partitions.isEmpty() ? null : new PartitionedSourcePosition(partitions);
    }

    /**
     * Collects the stemmas of the source, looking through the parents of stemmas of other components.
     */
    static List<Stemma> sourceStemmas(UUID sourceUuid, Collection<? extends Stemma> stemmas) {
        List<Stemma> result = new ArrayList<>();
        for (Stemma stemma : stemmas) {
            if (stemma == null) {
                continue;
            }
            // A null sourceUuid matches nothing, so the result is empty.
            if (sourceUuid != null && sourceUuid.equals(stemma.getComponentID())) {
                result.add(stemma);
            } else {
                // Another component's stemma is not taken itself; the search descends into its
                // parents. A source reached along several paths adds one stemma per path.
                result.addAll(sourceStemmas(sourceUuid, stemma.parentStemmas()));
            }
        }
        return result;
    }

    /**
     * The lowest low (or high) position per partition. A stemma's partition is its distribution id, or the partitions
     * of its position when that is itself partitioned. Stemmas without a position add nothing.
     */
    static Map<String, SourcePosition> lowestPerPartition(Collection<? extends Stemma> stemmas, boolean low) {
        Map<String, SourcePosition> result = new HashMap<>();
        for (Stemma stemma : stemmas) {
            SourcePosition position = low ? stemma.getLowSourcePosition() : stemma.getHighSourcePosition();
            // A partitioned position adds each of its partitions and ignores the stemma's
            // distribution id.
            if (position instanceof PartitionedSourcePosition) {
                for (Map.Entry<String, SourcePosition> entry : ((PartitionedSourcePosition) position).getSourcePositions().entrySet()) {
                    putLowest(result, entry.getKey(), entry.getValue());
                }
            } else {
                String partition = stemma.getDistributionID() == null ? NO_PARTITION : stemma.getDistributionID();
                putLowest(result, partition, position);
            }
        }
        return result;
    }

    private static void putLowest(Map<String, SourcePosition> positions, String partition, SourcePosition position) {
        // A null position adds nothing here, unlike compare, where null ranks lowest.
        if (position == null) {
            return;
        }
        SourcePosition current = positions.get(partition);
        // For example, positions 8, then 5, then 6 for one partition leave 5.
        if (current == null || position.compareTo(current) < 0) {
            positions.put(partition, position);
        }
    }

    /**
     * Compares two positions where null, meaning no position yet, is below every position.
     */
    static int compare(SourcePosition a, SourcePosition b) {
        // Two nulls compare equal, and a null ranks below any position.
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
