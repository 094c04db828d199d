package com.alrivo.recovery;

import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A checkpoint path leads from a source through the components that depend on it, each item being a component and
 * its distribution.
 */
public final class Path {

    /**
     * Holds only nested types and is never instantiated.
     */
    private Path() {
    }

    /**
     * One component (and distribution) on a path.
     */
    public static class Item implements Serializable {
        private static final long serialVersionUID = -3007553400939431284L;

        private UUID componentUuid;
        private String distributionId;

        @SuppressWarnings("unused")
        private Item() {
        }

        public Item(UUID componentUuid, String distributionId) {
            this.componentUuid = componentUuid;
            this.distributionId = distributionId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Item)) {
                return false;
            }
            Item other = (Item) obj;
            // Both fields may be null. Two null distribution ids are equal, in line with hashCode.
            return Objects.equals(componentUuid, other.componentUuid) && Objects.equals(distributionId, other.distributionId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(componentUuid, distributionId);
        }

        @Override
        public String toString() {
            // Prints "component/distribution", or the component alone when it has no distribution.
            return distributionId == null ? String.valueOf(componentUuid) : componentUuid + "/" + distributionId;
        }
    }

    /**
     * The items of a path, from the source onwards.
     */
    public static class ItemList extends ArrayList<Item> {
        private static final long serialVersionUID = 6183360519380702357L;
    }
}
