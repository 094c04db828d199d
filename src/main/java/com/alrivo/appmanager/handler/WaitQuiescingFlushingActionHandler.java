/*
 * Counts flush confirmations from nodes. When none remain pending and no node reported an
 * exception, it moves the quiesce forward. With recovery enabled, it waits for checkpoint
 * confirmations, resets and initialises the app checkpoint under one command timestamp, and sends
 * QUIESCE_CHECKPOINT to the deployed nodes. Otherwise it sends STOP and waits for the nodes'
 * responses.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.ApiCallEvent;
import com.alrivo.appmanager.event.CommandConfirmationEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Once all nodes have flushed, launches an internal QUIESCE_CHECKPOINT command when
 * recovery is enabled, otherwise runs the STOP command.
 */
public class WaitQuiescingFlushingActionHandler implements ActionHandler {
    private static final Logger logger = LogManager.getLogger(WaitQuiescingFlushingActionHandler.class);

    @Override
    public MetaInfo.StatusInfo.Status handle(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        CommandConfirmationEvent confirmationEvent = (CommandConfirmationEvent) event;

        // No exception is passed for this node; an exception recorded earlier by the app context
        // is checked once the wait ends.
        int waitCount = appContext.removedAndCheckWaitStatus(confirmationEvent.getServerId(), null);

        if (waitCount > 0) {
            Log.AppMan.debug("App Manager handled {} but still waiting on more nodes", event::getEventAction);
            return appContext.getCurrentStatus();
        }

        if (appContext.getLastWaitingExeptionEvent() != null) {
            throw new Exception(appContext.getLastWaitingExeptionEvent().message);
        }

        // A fresh timestamp is the default; an ApiCallEvent carrying a Long COMMAND_TIMESTAMP
        // parameter overrides it.
        long commandTimestamp = BaseActionHandler.getNextCommandTimestamp();
        if (event != null && event instanceof ApiCallEvent) {
            ApiCallEvent apiCallEvent = (ApiCallEvent) event;
            Object value = apiCallEvent.getParams().get("COMMAND_TIMESTAMP");
            if (value != null && value instanceof Long) {
                commandTimestamp = (Long) value;
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("COMMAND_TIMESTAMP", commandTimestamp);

        if (appContext.isRecoveryEnabled()) {
            // Waiting starts before the checkpoint is initialised and the command is sent, so node
            // confirmations under this timestamp are expected when they arrive.
            appContext.startWaitingForCommandNotifications(Event.EventAction.NODE_APP_QUIESCE_CHECKPOINTED, commandTimestamp);

            appContext.clearAppCheckpoint();

            // Prep the internal checkpoint object that will hold all node/app-level checkpoints
            appContext.initAppCheckpoint(appContext.getAppId(), commandTimestamp);

            Log.Commands.info("Starting a Quiesce Checkpoint for app {} at timestamp {}",
                    appContext.getAppName(), commandTimestamp);

            appContext.execute(ActionType.QUIESCE_CHECKPOINT, appContext.getNodesDeployedOn(), params, false);
            // The status stays unchanged here; the checkpointing handler issues STOP once every
            // checkpoint has arrived.
            return appContext.getCurrentStatus();
        } else {
            appContext.execute(ActionType.STOP, true);
            // Start waiting for node responses from the stop command
            appContext.startWaitingForResponses(event.getEventAction().toString());

            Log.Commands.debug("App Manager completed QUIESCE: {}", event);

            // STOPPING, because STOP was only issued; the responses are tracked by the wait
            // started above.
            return MetaInfo.StatusInfo.Status.STOPPING;
        }
    }
}
