/*
 * Handles confirmation that an app checkpoint command was cancelled. If that command is still
 * awaited, it stops waiting for its node notifications, drops the pending checkpoint record from
 * the status store and schedules another checkpoint. In every case the app status is returned
 * unchanged.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.CommandConfirmationEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.metaRepository.StatusDataStore;
import com.alrivo.persistence.AppCheckpointPersistenceLayer;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CancelCheckpointActionHandler extends BaseActionHandler {
    
    private static final Logger logger = LogManager.getLogger(AppCheckpointPersistenceLayer.class);

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        CommandConfirmationEvent commandConfirmationEvent = (CommandConfirmationEvent) event;

        long ts = commandConfirmationEvent.getCommandTimestamp();
        // A timestamp that is no longer awaited means an earlier cancel already handled this
        // command, so the cleanup is not repeated.
        if(!appContext.isWaitingForCommandNotifications(Event.EventAction.NODE_APP_CHECKPOINTED, ts)) {
            Log.Commands.info("Checkpoint at time {} was canceled previously so there is nothing to do now.", ts);
            return appContext.getCurrentStatus();
        }

        appContext.stopWaitingForCommandNotifications(Event.EventAction.NODE_APP_CHECKPOINTED,
                commandConfirmationEvent.getCommandTimestamp());
        boolean success = StatusDataStore.getInstance().clearPendingAppCheckpoint(appContext.getAppId(),
                commandConfirmationEvent.getCommandTimestamp());
        // A failed clear is only logged, and the handler still goes on to reschedule.
        if(!success) {
            logger.warn("Recorded an entire app checkpoint for {} but then tried to discard it and failed!", () -> appContext.getAppName());
        }
        // This is the whole number of seconds since the command was issued, because the division
        // is on integers. For example, a command issued 4,500 ms ago gives 4, which is passed as
        // the delay advance for the next scheduled checkpoint.
        long delayAdvance = (System.currentTimeMillis()-commandConfirmationEvent.getCommandTimestamp())/1000;
        Server.server.getAppManager().scheduleCheckpoint(appContext.getAppId(), delayAdvance);

        Log.Commands.debug("App Manager handled a cancelled checkpoint for {}@{} CHECKPOINT CANCELLED", () -> appContext.getAppName(), () -> commandConfirmationEvent.getCommandTimestamp());

        return appContext.getCurrentStatus();
    }
}
