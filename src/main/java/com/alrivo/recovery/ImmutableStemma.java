package com.alrivo.recovery;

import com.alrivo.uuid.UUID;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A stemma that no longer changes, as carried by events and checkpoints.
 */
public final class ImmutableStemma extends Stemma {
    private static final long serialVersionUID = 7409380981235006226L;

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

    private static ImmutableStemma of(MutableStemma mutableStemma) {
        ImmutableStemma result = new ImmutableStemma(mutableStemma.componentID, mutableStemma.distributionID,
                mutableStemma.lowSourcePosition, mutableStemma.highSourcePosition, mutableStemma.atOrAfter);
        for (Map<String, MutableStemma> componentParents : mutableStemma.parents.values()) {
            result.parents.addAll(from(componentParents.values()));
        }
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
        return componentID.equals(other.componentID) && Objects.equals(distributionID, other.distributionID)
                && Objects.equals(atOrAfter, other.atOrAfter) && samePosition(lowSourcePosition, other.lowSourcePosition)
                && samePosition(highSourcePosition, other.highSourcePosition) && parents.equals(other.parents);
    }

    private static boolean samePosition(SourcePosition a, SourcePosition b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getClass() == b.getClass() && a.compareTo(b) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentID, distributionID);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(componentID);
        if (distributionID != null) {
            sb.append('/').append(distributionID);
        }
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
