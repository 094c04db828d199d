/*
 * Handles a soft error on a deployed app. It sends a stop-caches command to the current flow,
 * records the exception event, and returns HALT for SOFT_HALT_ERROR or CRASH for any other action.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.AppManagerEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class SoftErrorDeployedActionHandler extends BaseActionHandler {

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        // The event is cast without a check, so anything other than an AppManagerEvent throws
        // ClassCastException before any command is sent.
        AppManagerEvent nodeEvent = (AppManagerEvent) event;
        ExceptionEvent exceptionEvent = nodeEvent.getExceptionEvent();

        //send stop caches command to current flow
        appContext.execute(ActionType.STOP_CACHES, false);
        //set exception event in the app context
        appContext.addExceptionEvent(exceptionEvent);

        // The cache stop and exception record happen on both paths; only the returned status
        // differs.
        if (event.getEventAction() == Event.EventAction.SOFT_HALT_ERROR)
            return MetaInfo.StatusInfo.Status.HALT;
        return MetaInfo.StatusInfo.Status.CRASH;
    }
}
