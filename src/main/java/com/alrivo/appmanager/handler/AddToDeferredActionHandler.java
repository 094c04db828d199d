/*
 * Postpones an event by putting it on the app's deferred queue without acting on it now.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class AddToDeferredActionHandler extends BaseActionHandler {

    @Override
    public Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        //add the event to the deferred queue

        appContext.addEventToDeferredQueue(event);

        // The status is reported as it was, since deferring the event does not move the app
        // anywhere yet.
        return appContext.getCurrentStatus();
    }
}
