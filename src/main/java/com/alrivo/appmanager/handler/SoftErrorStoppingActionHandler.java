/*
 * Handles an error event that arrives while an app is already stopping. The exception is recorded,
 * and the event's action alone picks the final status; no stop call is made.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.AppManagerEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.Event.EventAction;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoftErrorStoppingActionHandler extends BaseActionHandler 
{
    private static final Logger logger = LogManager.getLogger(SoftErrorStoppingActionHandler.class);

    @Override
    public StatusInfo.Status handleCallInternal(AppContext appContext, Event event,
        ArrayList<UUID> managedNodes) throws Exception {
        ExceptionEvent exceptionEvent = ((AppManagerEvent) event).getExceptionEvent();
        appContext.addExceptionEvent(exceptionEvent);
        // SOFT_HALT_ERROR maps to HALT; every other action reaching here, plain soft errors
        // included, maps to CRASH.
        if(event.getEventAction() == EventAction.SOFT_HALT_ERROR)
            return StatusInfo.Status.HALT;
        else
            return StatusInfo.Status.CRASH;
    }

}
