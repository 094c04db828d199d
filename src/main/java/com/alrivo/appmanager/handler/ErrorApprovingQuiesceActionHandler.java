package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.NodeEvent;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles an error that arrives while a quiesce is being approved: if the error belongs to the
 * current epoch, it is recorded and the application is stopped; otherwise it is ignored.
 */
public class ErrorApprovingQuiesceActionHandler extends BaseActionHandler {
    private static final Logger logger = LogManager.getLogger(ErrorApprovingQuiesceActionHandler.class);

    @Override
    Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        ExceptionEvent ex = ((NodeEvent) event).getExceptionEvent();

        // The epochs must match; an error left over from an earlier run is only logged.
        if (ex.getEpochNumber().compareTo(appContext.getEpochNumber()) == 0) {
            appContext.addExceptionEvent(ex);
            // Waits of the quiesce approval are cleared before stopping, so the stop does not wait
            // on nodes that will not answer.
            appContext.clearAllWaitingNodes();
            appContext.setCurrentRunningEvent(event, event.getEventAction());

            return appContext.stopApp();
        } else {
            logger.error("Ignoring Error event because epoch in exception event {} does not match epoch in appContext {}",
                    ex.getEpochNumber(), appContext.getEpochNumber());

            return appContext.getCurrentStatus();
        }
    }
}
