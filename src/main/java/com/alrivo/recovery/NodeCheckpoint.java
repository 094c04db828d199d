package com.alrivo.recovery;

import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What one node reports for an application checkpoint: the checkpoints of the components it runs and the position
 * summary of its targets.
 */
public class NodeCheckpoint implements Serializable {
    private static final long serialVersionUID = 5036466413094863370L;

    private UUID appUuid;
    private long timestamp;
    private UUID nodeUuid;
    private HashMap<UUID, String> augmentationPlan;
    private ArrayList<ComponentCheckpoint> componentCheckpoints;
    private String targetPositionSummaryText;

    /**
     * Used only by deserialization.
     */
    @SuppressWarnings("unused")
    private NodeCheckpoint() {
    }

    /**
     * @param appUuid the application
     * @param timestamp the timestamp of the checkpoint command
     * @param nodeUuid the reporting node
     * @param augmentationPlan the node's augmentation plan, by object
     * @param componentCheckpoints the checkpoints of the node's components
     * @param targetPositionSummaryText the position summary of the node's targets, or null
     */
    public NodeCheckpoint(UUID appUuid, long timestamp, UUID nodeUuid, Map<UUID, String> augmentationPlan,
            Collection<ComponentCheckpoint> componentCheckpoints, String targetPositionSummaryText) {
        this.appUuid = appUuid;
        this.timestamp = timestamp;
        this.nodeUuid = nodeUuid;
        // A null map becomes empty. The given map is copied, so later changes to it do not reach
        // this checkpoint.
        this.augmentationPlan = augmentationPlan == null ? new HashMap<>() : new HashMap<>(augmentationPlan);
        // A null collection becomes empty. The given collection is copied in its iteration order.
        this.componentCheckpoints = componentCheckpoints == null ? new ArrayList<>() : new ArrayList<>(componentCheckpoints);
        // May be null when the node has no target summary.
        this.targetPositionSummaryText = targetPositionSummaryText;
    }

    public UUID getAppUuid() {
        return appUuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getNodeUuid() {
        return nodeUuid;
    }

    /**
     * Read-only view. Changes go neither in nor out through it.
     */
    public Map<UUID, String> getAugmentationPlan() {
        return Collections.unmodifiableMap(augmentationPlan);
    }

    public Collection<ComponentCheckpoint> getComponentCheckpoints() {
        return Collections.unmodifiableList(componentCheckpoints);
    }

    public String getTargetPositionSummaryText() {
        return targetPositionSummaryText;
    }
}
