package com.alrivo.recovery;

import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A helper class to build an ApplicationCheckpoint
 * 
 */
public class AppCheckpointBuilder implements Serializable {
    private static final Logger logger = LogManager.getLogger(AppCheckpointBuilder.class);

    private final Collection<NodeCheckpoint> nodeCheckpoints = new ArrayList<>();
    private UUID appUuid = null;
    private long timestamp = 0L;

    /**
     * Sets the app uuid and timestamp
     * 
     * @param uuid
     * @param timestamp
     */
    public void init(UUID uuid, long timestamp) {
        // Java assertions run only when enabled with -ea; without them a second init silently
        // overwrites the previous app and timestamp, so call clear() between builds.
        assert appUuid == null : "App Checkpoint Builder uuid should be clear when initing";
        assert this.timestamp == 0L : "App Checkpoint Builder timestamp should be clear when initing";
        this.appUuid = uuid;
        this.timestamp = timestamp;
    }

    /**
     * Takes another node checkpoint to start assembling a full checkpoint record
     * 
     * @param nodeCheckpoint
     */
    public void add(NodeCheckpoint nodeCheckpoint) {
        // Throws NullPointerException if init() has not been called and the node checkpoint has a
        // null app uuid, when assertions are enabled.
        assert nodeCheckpoint.getAppUuid().equals(appUuid) : "Cannot build a checkpoint with info from different app";
        // A mismatched timestamp is logged and the checkpoint is not added to the render.
        if (nodeCheckpoint.getTimestamp() != timestamp) {
            Log.Commands.info("Discarding checkpoint info for timestamp {} because it doesn't match current target timestamp {}", nodeCheckpoint.getTimestamp(),
                    timestamp);
            return;
        }
        nodeCheckpoints.add(nodeCheckpoint);
    }

    /**
     * Resets the builder so init() can be called again; render() results already returned are not
     * touched.
     */
    public void clear() {
        appUuid = null;
        timestamp = 0L;
        nodeCheckpoints.clear();
    }

    /**
     * Requires init() first; with assertions off, a zero timestamp or null uuid passes straight
     * into the ApplicationCheckpoint.
     */
    public ApplicationCheckpoint render() {
        assert (appUuid != null) : "Cannot render checkpoint without an app";
        assert (timestamp != 0L) : "Cannot render checkpoint without a timestamp";

        Map<UUID, String> deploymentPlan = renderDeploymentPlan();
        Map<UUID, String> augmentationPlan = renderAugmentationPlan();
        Map<UUID, ComponentCheckpoint> componentCheckpoints = renderComponentCheckpoints();
        ApplicationCheckpoint result = new ApplicationCheckpoint(appUuid, timestamp, deploymentPlan, augmentationPlan, componentCheckpoints);
        return result;
    }

    /**
     * Prepares the augmentation plan by merging the augmentation plan of each node checkpoint record, i.e. adding each
     * entry from each NodeCheckpoint to a single Map
     * 
     * @return the merged augmentation plan
     */
    private Map<UUID, String> renderAugmentationPlan() {
        Map<UUID, String> result = new HashMap<>();
        for (NodeCheckpoint nodeCheckpoint : nodeCheckpoints) {
            // Later nodes overwrite earlier ones for the same key, so the order of add() calls
            // decides which node's entry wins.
            result.putAll(nodeCheckpoint.getAugmentationPlan());
        }
        return result;
    }

    /**
     * Generate the basic deployment plan by saying that every node returned at least one component checkpoint, therefore
     * it must have deployed the app
     * 
     * @return Map of Node UUID to deployment state
     */
    private Map<UUID, String> renderDeploymentPlan() {
        Map<UUID, String> result = new HashMap<>();
        for (NodeCheckpoint nodeCheckpoint : nodeCheckpoints) {
            // Each node that added any checkpoint appears once as "DEPLOYED"; adding two
            // checkpoints from one node still yields one entry.
            result.put(nodeCheckpoint.getNodeUuid(), "DEPLOYED");
        }
        return result;
    }

    /**
     * Merges stemmas from every node into one checkpoint per component, then adds empty
     * checkpoints for components that reported no stemmas.
     */
    private Map<UUID, ComponentCheckpoint> renderComponentCheckpoints() {
        // the merged stemmas per component
        Map<UUID, Map<String, MutableStemma>> componentStemmas = new HashMap<>();

        // merge all component checkpoints from all node checkpoints
        for (NodeCheckpoint nodeCheckpoint : nodeCheckpoints) {
            for (ComponentCheckpoint componentCheckpoint : nodeCheckpoint.getComponentCheckpoints()) {
                // A null entry is skipped with a warning so one bad node record does not stop the
                // whole render.
                if (componentCheckpoint == null) {
                    Log.Recovery.warn("Unexpected got null ComponentCheckpoint from node " + nodeCheckpoint.getNodeUuid());
                    continue;
                }
                for (ImmutableStemma checkpointStemma : componentCheckpoint.getCheckpointStemmas().values()) {
                    // Merging is keyed by component inside the shared map, so stemmas from
                    // different nodes for the same component combine into one entry.
                    Stemma.recursiveLowMergeStemmas(checkpointStemma, componentStemmas);
                }
            }
        }

        // now wrap the mutable raw stemmas into ImmutableStemmas in ComponentCheckpoint objects
        Map<UUID, ComponentCheckpoint> componentCheckpointMap = new HashMap<>();
        for (Map.Entry<UUID, Map<String, MutableStemma>> componentStemmaEntry : componentStemmas.entrySet()) {
            ComponentCheckpoint componentCheckpoint = new ComponentCheckpoint(timestamp, componentStemmaEntry.getKey(),
                    ImmutableStemma.from(componentStemmaEntry.getValue().values()));
            componentCheckpointMap.put(componentStemmaEntry.getKey(), componentCheckpoint);
        }

        // now create ComponentCheckpoints for any components that have NO checkpoint state
        for (NodeCheckpoint nodeCheckpoint : nodeCheckpoints) {
            for (ComponentCheckpoint componentCheckpoint : nodeCheckpoint.getComponentCheckpoints()) {
                // Only components with no merged stemmas get an empty checkpoint; this must run
                // after the merge loop or it would be overwritten.
                if (componentCheckpoint != null && !componentCheckpointMap.containsKey(componentCheckpoint.getComponentUuid())) {
                    ComponentCheckpoint emptyComponentCheckpoint = new ComponentCheckpoint(timestamp, componentCheckpoint.getComponentUuid());
                    componentCheckpointMap.put(emptyComponentCheckpoint.getComponentUuid(), emptyComponentCheckpoint);
                }
            }
        }

        Map<UUID, ComponentCheckpoint> result = componentCheckpointMap;

        Log.Recovery.trace("Rendered total of " + componentCheckpointMap.size() + " component checkpoints for app " + appUuid + " at " + timestamp);
        return result;
    }
}
