/*
 * Processes each node's checkpoint confirmation. While the app is RUNNING, it postpones the
 * late-checkpoint task, posts a completion notification to the distributed coordinator map and
 * adds the node's checkpoint to the app checkpoint held by the context. When no nodes remain to be
 * awaited for that command timestamp, the combined checkpoint is persisted and metrics are
 * published. The partial checkpoint is then cleared and the next checkpoint scheduled. The app's
 * current status is returned on every path.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.checkpoint.CheckpointHelper;
import com.alrivo.appmanager.checkpoint.CheckpointProgressMonitorCoordinator;
import com.alrivo.appmanager.checkpoint.event.NotificationEvent;
import com.alrivo.appmanager.checkpoint.event.NotificationEvent.Notification;
import com.alrivo.appmanager.event.CommandConfirmationEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.metaRepository.StatusDataStore;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.recovery.NodeCheckpoint;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitCheckpointingActionHandler extends BaseActionHandler 
{
    private static final Logger logger = LogManager.getLogger(WaitCheckpointingActionHandler.class);
    
    @Override
    public StatusInfo.Status handleCallInternal(AppContext appContext, Event event,
        ArrayList<UUID> managedNodes) throws Exception {
        // The cast assumes every event routed here is a CommandConfirmationEvent; commandTimestamp
        // is a Long and is unboxed in the elapsed-time arithmetic below.
        CommandConfirmationEvent commandConfirmationEvent = (CommandConfirmationEvent) event;
        Long commandTimestamp = commandConfirmationEvent.getCommandTimestamp();
        Log.Commands.debug("WaitCheckpointingActionHandler handling {} from {}", commandConfirmationEvent.getPayload(),
        		commandConfirmationEvent.getServerId());
        
        // while the flow was running when we did a checkpoint, now it's something else and we should bail from here
        if(!appContext.getCurrentStatus().isEquivalent(StatusInfo.Status.RUNNING)) {
            Log.Commands.info("Dropping checkpoint data for {}@{} because app must be RUNNING but is {}",
            		appContext.getAppName(), commandTimestamp, appContext.getCurrentStatus());
            return appContext.getCurrentStatus();
        }
        // Each accepted confirmation postpones the late-checkpoint task for this app and
        // timestamp.
        CheckpointHelper.get().delayLateCheckpointTask(appContext.getAppId(), commandTimestamp);
        NotificationEvent notification = new NotificationEvent(
                commandConfirmationEvent.getServerId(),
                commandConfirmationEvent.getFlowId(),
                Notification.CHECKPOINT_COMPLETETION
        );

	// The notification is keyed by flow id, so each confirmation replaces the previous one for the
	// same flow.
	CheckpointProgressMonitorCoordinator.get().getDistributedCoordinatorMap()
                .put(commandConfirmationEvent.getFlowId(), notification);

        String targetPositionSummary = null;
        Serializable payload = commandConfirmationEvent.getPayload();
        // The target position summary comes from this confirmation only, so the one persisted
        // below is the last node's, or null if that node sent no payload.
        if(payload != null) {
            NodeCheckpoint nodeCheckpoint = (NodeCheckpoint) payload;
            appContext.addToAppCheckpoint(nodeCheckpoint);
            targetPositionSummary = nodeCheckpoint.getTargetPositionSummaryText();
        }
        // The sending server is removed from the nodes awaited for this action and timestamp. The
        // result is the count still awaited, and a negative count is treated as a command no
        // longer awaited.
        int waitCount = appContext.removedAndCheckWaitStatusForCommandEvents(commandConfirmationEvent.getEventAction(), commandTimestamp, commandConfirmationEvent.getServerId());
        // Example: with three nodes, the first two confirmations give 2 and then 1 and return
        // here, and the third gives 0 and finalises the checkpoint.
        if(waitCount > 0) {
            Log.Commands.debug("App Manager handled {} but still waiting on {} more nodes", event.getEventAction(), waitCount);
            return appContext.getCurrentStatus();
        } else if(waitCount < 0) {
            Log.Commands.warn("Dropping checkpoint data for {}@{} because not waiting on that probably because it was canceled",
            		appContext.getAppName(), commandTimestamp);
            return appContext.getCurrentStatus();
        } else {
            // Zero means this was the last awaited node, so the late task is cancelled before
            // persisting.
            CheckpointHelper.get().cancelLateCheckpointTask(appContext.getAppId());
            ApplicationCheckpoint applicationCheckpoint = appContext.renderAppCheckpoint();
	        String checkpointType = CheckpointHelper.get().getCheckpointType(appContext.getAppId());
            boolean success = StatusDataStore.getInstance().persistApplicationCheckpoint(applicationCheckpoint, targetPositionSummary,checkpointType);
            if(success) {
                // removeTaldadexCheckpoints runs only after a successful persist; a failed persist
                // leaves that data in place.
                StatusDataStore.getInstance().removeTaldadexCheckpoints(appContext.getAppId(), commandTimestamp);
            } else {
                Log.Commands.warn("Created application checkpoint for {}@{} but failed to persist it. Will try another checkpoint.",
                		appContext.getAppName(), commandTimestamp);
            }
            CheckpointHelper.get().publishMetrics(appContext.getAppId(), success);
            // The partial checkpoint is cleared whether or not persisting succeeded, so the next
            // round starts empty.
            appContext.clearAppCheckpoint();


            // delayAdvance is the elapsed time in whole seconds: a command stamped 7,500 ms before
            // now gives 7, since integer division drops the remainder.
            long delayAdvance = ( System.currentTimeMillis() - commandTimestamp ) / 1000L;
            // The next checkpoint is scheduled even when persisting failed, with the elapsed
            // seconds passed along.
            Server.server.getAppManager().scheduleCheckpoint(appContext.getAppId(), delayAdvance);
            Log.Commands.debug("CHECKPOINT COMPLETE! for {}@{}", appContext.getAppName(), commandTimestamp);
            return appContext.getCurrentStatus();
        }
    }

}
