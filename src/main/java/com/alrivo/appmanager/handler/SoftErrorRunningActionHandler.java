/*
 * Handles an error event that arrives while an app is running: the event's exception is recorded
 * on the app context, then the app is stopped and the stop's status is returned.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.AppManagerEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoftErrorRunningActionHandler extends BaseActionHandler 
{
    private static final Logger logger = LogManager.getLogger(SoftErrorRunningActionHandler.class);

    @Override
    public StatusInfo.Status handleCallInternal(AppContext appContext, Event event,
        ArrayList<UUID> managedNodes) throws Exception {
        // The cast assumes every event routed here is an AppManagerEvent; any other type throws
        // ClassCastException before anything is recorded.
        ExceptionEvent exceptionEvent = ((AppManagerEvent) event).getExceptionEvent();
        appContext.addExceptionEvent(exceptionEvent);
        return appContext.stopApp();
    }
}
