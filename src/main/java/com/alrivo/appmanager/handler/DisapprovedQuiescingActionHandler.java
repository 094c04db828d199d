package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.NodeEvent;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This event handler is currently added to deal with one case:
 * <ul>
 * <li>A quiesce disapproval notification arrives from a source node</li>
 * </ul>
 */
public class DisapprovedQuiescingActionHandler extends BaseActionHandler {
    private static final Logger logger = LogManager.getLogger(DisapprovedQuiescingActionHandler.class);

    @Override
    Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        // Return the app to the RUNNING state

        ExceptionEvent ex = ((NodeEvent) event).getExceptionEvent();

        // The exception event is recorded even when it is null.
        appContext.addExceptionEvent(ex);
        // Clears the waits of the quiesce, so the app is not left waiting for approvals that will
        // not come.
        appContext.clearAllWaitingNodes();

        if(ex != null) {
            Log.Commands.warn("Could not quiesce application because a source did not approve. Return the app to RUNNING state. Message: {}", ex.message);
        } else {
            Log.Commands.warn("Could not quiesce application because a source did not approve. Return the app to RUNNING state.");
        }

        // The sources paused for the quiesce are started again, so the app can return to RUNNING.
        appContext.execute(ActionType.UNPAUSE_SOURCES,false);

        return Status.RUNNING;
    }

}
