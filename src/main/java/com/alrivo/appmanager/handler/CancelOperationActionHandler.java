/*
 * Sends a cancel-operation action through the app context and then reports the app's status.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class CancelOperationActionHandler implements ActionHandler {

    @Override
    public Status handle(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        //tell all NodeManagers to cancel the current operation
        appContext.execute(ActionType.CANCEL_OP, false);
        // The current status is returned as is, so cancelling alone sets no new state here.
        return appContext.getCurrentStatus();
    }
    
}
