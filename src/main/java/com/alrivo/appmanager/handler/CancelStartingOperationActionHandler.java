/*
 * Aborts a starting app. It cancels the current operation, records a node's exception if it is
 * from the current epoch, and clears the nodes being waited on. It then marks this event as
 * running and stops the app, and the result of stopping becomes the new status.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.NodeEvent;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class CancelStartingOperationActionHandler extends BaseActionHandler {

    @Override
    Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        //inform all nodes to cancel the current operation
        //call stop app to undeploy the app over all the nodes
        appContext.execute(ActionType.CANCEL_OP, false);
        if(event instanceof NodeEvent) {
            ExceptionEvent exceptionEvent = ((NodeEvent) event).getExceptionEvent();
            // An exception from any other epoch is not recorded against the present run.
            if (exceptionEvent.getEpochNumber().compareTo(appContext.getEpochNumber()) == 0) {
                appContext.addExceptionEvent(exceptionEvent);
            }
        }
        appContext.clearAllWaitingNodes();
        appContext.setCurrentRunningEvent(event, event.getEventAction());
        return appContext.stopApp();
    }

}
