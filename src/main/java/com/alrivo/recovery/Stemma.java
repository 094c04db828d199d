package com.alrivo.recovery;

import com.alrivo.uuid.UUID;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The checkpoint position of one component (and distribution) of a flow. A source's stemma is initial: it holds the
 * low and high source positions, and whether a restart reads at ("@") or after ("^") the low position. The stemma of
 * a downstream component holds as parents the stemmas of the components it depends on.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class Stemma implements Serializable {
    private static final long serialVersionUID = -6380915513574946150L;

    static final String AT = "@";
    static final String AFTER = "^";

    @JsonProperty("componentId")
    UUID componentID;

    @JsonProperty("distributionId")
    String distributionID;

    @JsonProperty("lowSourcePosition")
    SourcePosition lowSourcePosition;

    @JsonProperty("highSourcePosition")
    SourcePosition highSourcePosition;

    @JsonProperty("atOrAfter")
    String atOrAfter;

    /**
     * Used by deserialization, which skips the checks of the other constructor.
     */
    Stemma() {
    }

    Stemma(UUID componentID, String distributionID, SourcePosition lowSourcePosition, SourcePosition highSourcePosition,
            String atOrAfter) {
        // The component is required, and atOrAfter must be exactly "@" or "^". Distribution and
        // positions may be null.
        if (componentID == null) {
            throw new IllegalArgumentException("A stemma needs a component");
        }
        if (!AT.equals(atOrAfter) && !AFTER.equals(atOrAfter)) {
            throw new IllegalArgumentException("A stemma is at (\"" + AT + "\") or after (\"" + AFTER + "\") its position, not " + atOrAfter);
        }
        this.componentID = componentID;
        this.distributionID = distributionID;
        this.lowSourcePosition = lowSourcePosition;
        this.highSourcePosition = highSourcePosition;
        this.atOrAfter = atOrAfter;
    }

    public UUID getComponentID() {
        return componentID;
    }

    public String getDistributionID() {
        return distributionID;
    }

    public SourcePosition getLowSourcePosition() {
        return lowSourcePosition;
    }

    public SourcePosition getHighSourcePosition() {
        return highSourcePosition;
    }

    /**
     * @return true when a restart reads the low position itself, false when it reads after it
     */
    public boolean isAt() {
        return AT.equals(atOrAfter);
    }

    /**
     * @return true for a stemma without parents, i.e. one holding source positions itself
     */
    public boolean isInitial() {
        // Depends only on having no parents. An initial stemma may still have null positions.
        return parentStemmas().isEmpty();
    }

    abstract Collection<? extends Stemma> parentStemmas();

    /**
     * Low-merges a stemma, and recursively its parents, into merged stemmas keyed by component and distribution id.
     * A stemma whose component and distribution are not there yet is copied in. Otherwise the merged stemma keeps the
     * lower of the two low positions (a null position, i.e. none yet, being the lowest; on equal positions at wins
     * over after) and the lower of the two high positions, and the parents are merged into its parents the same way.
     *
     * @param stemma the stemma to merge
     * @param mergedStemmas the merged stemmas, changed in place
     */
    public static void recursiveLowMergeStemmas(ImmutableStemma stemma, Map<UUID, Map<String, MutableStemma>> mergedStemmas) {
        // The merged map is changed in place. The component's entry is created before its
        // distribution is looked up.
        Map<String, MutableStemma> componentStemmas = mergedStemmas.computeIfAbsent(stemma.getComponentID(), k -> new HashMap<>());
        MutableStemma merged = componentStemmas.get(stemma.getDistributionID());
        // The first stemma for a key is copied with its positions only. Its parents are added by
        // the loop below as new mutable stemmas.
        if (merged == null) {
            merged = new MutableStemma(stemma.componentID, stemma.distributionID, stemma.lowSourcePosition, stemma.highSourcePosition,
                    stemma.atOrAfter);
            componentStemmas.put(stemma.getDistributionID(), merged);
        } else {
            merged.lowMergePositions(stemma);
        }
        for (ImmutableStemma parent : stemma.getImmutableParents()) {
            // Parents merge into the merged stemma's own parent map. The same parent therefore
            // merges separately at each depth and under each merged stemma.
            recursiveLowMergeStemmas(parent, merged.parents);
        }
    }
}
