package com.alrivo.recovery;

import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.uuid.UUID;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A stemma that no longer changes, as carried by events and checkpoints.
 */
public final class ImmutableStemma extends Stemma {
    private static final long serialVersionUID = 7409380981235006226L;

    /**
     * NON_EMPTY leaves the parents of an initial stemma out of the JSON.
     */
    @JsonProperty("parents")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private HashSet<ImmutableStemma> parents = new HashSet<>();

    @SuppressWarnings("unused")
    private ImmutableStemma() {
    }

    private ImmutableStemma(UUID componentID, String distributionID, SourcePosition lowSourcePosition, SourcePosition highSourcePosition,
            String atOrAfter) {
        super(componentID, distributionID, lowSourcePosition, highSourcePosition, atOrAfter);
    }

    /**
     * An initial stemma of a source.
     *
     * @param componentId the source
     * @param distributionId the distribution (partition) of the source, or null
     * @param lowSourcePosition the position a restart reads from
     * @param highSourcePosition the furthest position read
     * @param atOrAfter "@" to restart at the low position, "^" to restart after it
     * @return the stemma
     */
    public static ImmutableStemma from(UUID componentId, String distributionId, SourcePosition lowSourcePosition,
            SourcePosition highSourcePosition, String atOrAfter) {
        return new ImmutableStemma(componentId, distributionId, lowSourcePosition, highSourcePosition, atOrAfter);
    }

    /**
     * Freezes merged stemmas, with their parents.
     *
     * @param mutableStemmas the stemmas
     * @return immutable copies
     */
    public static Set<ImmutableStemma> from(Collection<MutableStemma> mutableStemmas) {
        Set<ImmutableStemma> result = new HashSet<>();
        for (MutableStemma mutableStemma : mutableStemmas) {
            result.add(of(mutableStemma));
        }
        return result;
    }

    /**
     * Copies recursively. The parents of all components are flattened into one set.
     */
    private static ImmutableStemma of(MutableStemma mutableStemma) {
        ImmutableStemma result = new ImmutableStemma(mutableStemma.componentID, mutableStemma.distributionID,
                mutableStemma.lowSourcePosition, mutableStemma.highSourcePosition, mutableStemma.atOrAfter);
        for (Map<String, MutableStemma> componentParents : mutableStemma.parents.values()) {
            result.parents.addAll(from(componentParents.values()));
        }
        return result;
    }

    /**
     * The position of a batch as a whole: the events' positions widened into one, so that it restarts from the lowest
     * low position of the batch (at winning over after on equal positions) and reaches to its highest high position;
     * parents of the same component and distribution are widened the same way. Events without a position add nothing.
     *
     * @param batch the events
     * @return the widened position, or null when no event has one
     * @throws IllegalArgumentException when the events' positions belong to different components or distributions
     */
    public static ImmutableStemma batchWidePosition(IBatch<WAEvent> batch) {
        ImmutableStemma result = null;
        // A null batch gives null, just like a batch whose events have no position.
        if (batch == null) {
            return null;
        }
        for (WAEvent event : batch) {
            if (event == null || event.position == null) {
                continue;
            }
            // The first positioned event is taken as it is. Each later one is widened into the
            // result.
            result = (result == null) ? event.position : widen(result, event.position);
        }
        return result;
    }

    private static ImmutableStemma widen(ImmutableStemma a, ImmutableStemma b) {
        // A batch mixing components or distributions throws, which aborts the whole batch.
        if (!a.componentID.equals(b.componentID) || !Objects.equals(a.distributionID, b.distributionID)) {
            throw new IllegalArgumentException("Positions of " + a.componentID + "/" + a.distributionID + " and " + b.componentID
                    + "/" + b.distributionID + " cannot be widened into one");
        }
        SourcePosition low = a.lowSourcePosition;
        String atOrAfter = a.atOrAfter;
        // For example, a low of 7 "^" and a low of 7 "@" give 7 "@". A low of 7 "^" and a low of 4
        // "^" give 4 "^". A null low counts as lowest.
        int lowComparison = SourcePositionUtil.compare(b.lowSourcePosition, a.lowSourcePosition);
        if (lowComparison < 0) {
            low = b.lowSourcePosition;
            atOrAfter = b.atOrAfter;
        } else if (lowComparison == 0 && b.isAt()) {
            atOrAfter = AT;
        }
        // Unlike low merging, the high side takes the higher position. A high of 9 and a high of
        // 12 give 12, and a null high gives way to any other.
        SourcePosition high = SourcePositionUtil.compare(b.highSourcePosition, a.highSourcePosition) > 0 ? b.highSourcePosition
                : a.highSourcePosition;
        ImmutableStemma result = new ImmutableStemma(a.componentID, a.distributionID, low, high, atOrAfter);
        // Parents are keyed by component and distribution id; Arrays.asList gives value equality,
        // even with a null distribution. A parent on both sides is widened recursively, and a
        // parent on only one side is kept as it is.
        Map<List<Object>, ImmutableStemma> parents = new LinkedHashMap<>();
        for (ImmutableStemma parent : a.parents) {
            parents.put(Arrays.asList(parent.componentID, parent.distributionID), parent);
        }
        for (ImmutableStemma parent : b.parents) {
            parents.merge(Arrays.asList(parent.componentID, parent.distributionID), parent, ImmutableStemma::widen);
        }
        result.parents.addAll(parents.values());
        return result;
    }

    /**
     * @return the stemmas of the components this one depends on, empty for an initial stemma
     */
    public Set<ImmutableStemma> getImmutableParents() {
        return Collections.unmodifiableSet(parents);
    }

    @Override
    Collection<? extends Stemma> parentStemmas() {
        return parents;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImmutableStemma)) {
            return false;
        }
        ImmutableStemma other = (ImmutableStemma) obj;
        // Positions are compared by class and compareTo, not by equals. Parents must be equal as
        // sets.
        return componentID.equals(other.componentID) && Objects.equals(distributionID, other.distributionID)
                && Objects.equals(atOrAfter, other.atOrAfter) && samePosition(lowSourcePosition, other.lowSourcePosition)
                && samePosition(highSourcePosition, other.highSourcePosition) && parents.equals(other.parents);
    }

    private static boolean samePosition(SourcePosition a, SourcePosition b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Positions of different classes are never equal, even where compareTo would give 0.
        return a.getClass() == b.getClass() && a.compareTo(b) == 0;
    }

    @Override
    public int hashCode() {
        // Only component and distribution are hashed. This stays consistent with equals, since
        // equal stemmas share both.
        return Objects.hash(componentID, distributionID);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(componentID);
        if (distributionID != null) {
            sb.append('/').append(distributionID);
        }
        // An initial stemma prints as "@ low .. high", or "^ low .. high"; the high part is left
        // out when it compares equal to the low. Other stemmas print their parents.
        if (isInitial()) {
            sb.append(isAt() ? " @ " : " ^ ").append(lowSourcePosition);
            if (highSourcePosition != null && SourcePositionUtil.compare(highSourcePosition, lowSourcePosition) != 0) {
                sb.append(" .. ").append(highSourcePosition);
            }
        } else {
            sb.append(" <- ").append(parents);
        }
        return sb.toString();
    }
}
