package com.alrivo.recovery;

import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stemma being merged. Its parents are kept by component and distribution id so that further stemmas merge into
 * them.
 */
public class MutableStemma extends Stemma {
    private static final long serialVersionUID = 4316216360917512713L;

    /**
     * Keyed like the map of recursiveLowMergeStemmas, so further merges find each parent and merge
     * into it.
     */
    final HashMap<UUID, Map<String, MutableStemma>> parents = new HashMap<>();

    @SuppressWarnings("unused")
    private MutableStemma() {
    }

    MutableStemma(UUID componentID, String distributionID, SourcePosition lowSourcePosition, SourcePosition highSourcePosition,
            String atOrAfter) {
        super(componentID, distributionID, lowSourcePosition, highSourcePosition, atOrAfter);
    }

    /**
     * Copies immutable stemmas, with their parents, into mutable ones under the same keys.
     *
     * @param immutableStemmas stemmas keyed by distribution id
     * @return mutable copies keyed as given
     */
    public static Map<String, MutableStemma> from(Map<String, ImmutableStemma> immutableStemmas) {
        Map<String, MutableStemma> result = new HashMap<>();
        for (Map.Entry<String, ImmutableStemma> entry : immutableStemmas.entrySet()) {
            // A fresh merge map holds only this entry's stemma, so it and its parents are copied
            // without mixing with other entries.
            Map<UUID, Map<String, MutableStemma>> copy = new HashMap<>();
            Stemma.recursiveLowMergeStemmas(entry.getValue(), copy);
            // Looks the copy up by the stemma's own component and distribution id, then stores it
            // under the given key.
            result.put(entry.getKey(), copy.get(entry.getValue().getComponentID()).get(entry.getValue().getDistributionID()));
        }
        return result;
    }

    /**
     * Both sides take the lower position. For example, low 5 "^" with high 9, merged with low 5
     * "@" with high 7, gives low 5 "@" with high 7.
     */
    void lowMergePositions(Stemma other) {
        int lowComparison = SourcePositionUtil.compare(other.lowSourcePosition, lowSourcePosition);
        if (lowComparison < 0) {
            lowSourcePosition = other.lowSourcePosition;
            atOrAfter = other.atOrAfter;
        } else if (lowComparison == 0 && other.isAt()) {
            atOrAfter = AT;
        }
        // compare ranks null lowest, so a null high on either side ends up as the merged high.
        if (SourcePositionUtil.compare(other.highSourcePosition, highSourcePosition) < 0) {
            highSourcePosition = other.highSourcePosition;
        }
    }

    @Override
    Collection<? extends Stemma> parentStemmas() {
        List<MutableStemma> result = new ArrayList<>();
        for (Map<String, MutableStemma> componentParents : parents.values()) {
            result.addAll(componentParents.values());
        }
        return result;
    }
}
