/*
 * Gathers each node's quiesce checkpoint into the app checkpoint held by AppContext. After the
 * last node confirms with no recorded exception, it persists the combined checkpoint, removes
 * older checkpoints, publishes metrics, clears the in-memory checkpoint and issues STOP. It
 * requires the app to be waiting for this action at the confirmation's command timestamp, with the
 * app checkpoint already set up. The flushing handler does that setup when recovery is enabled.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.checkpoint.CheckpointHelper;
import com.alrivo.appmanager.event.CommandConfirmationEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.metaRepository.StatusDataStore;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.recovery.NodeCheckpoint;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collects the quiesce checkpoints from the nodes; once all have confirmed, the
 * app checkpoint is persisted and the STOP command is run.
 */
public class WaitQuiescingCheckpointingActionHandler extends BaseActionHandler {
    private static final Logger logger = LogManager.getLogger(WaitQuiescingCheckpointingActionHandler.class);

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        CommandConfirmationEvent confirmationEvent = (CommandConfirmationEvent) event;

        Long commandTimestamp = confirmationEvent.getCommandTimestamp();

        Log.Commands.debug("WaitQuiescingCheckpointingActionHandler handling {} from {}", confirmationEvent.getPayload(), confirmationEvent.getServerId());

        // A confirmation for a command the app is not waiting on is rejected before its payload
        // reaches the app checkpoint; the message adds any exception recorded during the wait.
        if (!appContext.isWaitingForCommandNotifications(event.getEventAction(), commandTimestamp)) {
            Log.Commands.error("Cannot complete quiesce checkpoint because app is not waiting on {}@{}", appContext::getAppName, () -> commandTimestamp);
            throw new Exception("Cannot complete quiesce checkpoint because app is not waiting on " + appContext.getAppName() + "@" + commandTimestamp + ": "
                    + (appContext.getLastWaitingExeptionEvent() != null ? appContext.getLastWaitingExeptionEvent().message : null));
        }

        // Local to this call, so the persisted summary is the one sent by the node whose
        // confirmation ends the wait, or null if that node sent no payload.
        String targetPositionSummary = null;
        NodeCheckpoint nodeCheckpoint;
        Serializable payload = confirmationEvent.getPayload();

        // Add this node's checkpoint to the app checkpoint
        if (payload != null) {
            nodeCheckpoint = (NodeCheckpoint) payload;
            appContext.addToAppCheckpoint(nodeCheckpoint);

            targetPositionSummary = nodeCheckpoint.getTargetPositionSummaryText();
        }

        // Positive means other nodes are still pending; a negative count is treated like the app
        // not waiting on this command and raises the same error.
        int waitCount = appContext.removedAndCheckWaitStatusForCommandEvents(confirmationEvent.getEventAction(), commandTimestamp, confirmationEvent.getServerId());

        if (waitCount > 0) {
            Log.Commands.debug("App Manager handled {} but still waiting on {} more nodes", event.getEventAction(), waitCount);
            return appContext.getCurrentStatus();
        }

        if (waitCount < 0) {
            Log.Commands.error("Cannot complete quiesce checkpoint because app is not waiting on {}@{}", appContext::getAppName, () -> commandTimestamp);
            throw new Exception("Cannot complete quiesce checkpoint because app is not waiting on " + appContext.getAppName() + "@" + commandTimestamp + ": "
                    + (appContext.getLastWaitingExeptionEvent() != null ? appContext.getLastWaitingExeptionEvent().message : null));
        }

        // Any node exception recorded during the wait aborts before anything is persisted.
        if (appContext.getLastWaitingExeptionEvent() != null) {
            throw new Exception("Cannot complete quiesce checkpoint because an exception occurred: " + appContext.getLastWaitingExeptionEvent().message);
        }

        // Combines the node checkpoints added so far into one application checkpoint, persisted
        // under the label quiescent.
        ApplicationCheckpoint applicationCheckpoint = appContext.renderAppCheckpoint();

        // Finalize AppCheckpoint and store permanently
        boolean success = com.alrivo.metaRepository.StatusDataStore.getInstance().persistApplicationCheckpoint(applicationCheckpoint, targetPositionSummary, "quiescent");

        // Old checkpoints are removed and the in-memory checkpoint is cleared only after the new
        // one is stored; a failed persist throws and leaves both in place.
        if (success) {
            // Cleaning up the old checkpoints
            com.alrivo.metaRepository.StatusDataStore.getInstance().removeTaldadexCheckpoints(appContext.getAppId(), commandTimestamp);

            // Publish checkpoint metrics
            CheckpointHelper.get().publishMetrics(appContext.getAppId(), success);

            appContext.clearAppCheckpoint();

            // Send the STOP command
            appContext.execute(ActionType.STOP, true);

            Log.Commands.debug("!! App Manager completed QUIESCE: {}", event);

            // STOPPING, because STOP has only been issued and the node responses are still to
            // come.
            return MetaInfo.StatusInfo.Status.STOPPING;
        } else {
            throw new Exception("Cannot complete quiesce checkpoint for " + appContext.getAppName() + " because persistence failed");
        }
    }
}
