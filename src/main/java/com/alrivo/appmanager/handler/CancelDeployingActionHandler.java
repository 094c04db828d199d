package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

/**
 * Implements the handler directly, so no response wait is started after the cancel.
 */
public class CancelDeployingActionHandler implements ActionHandler {

    @Override
    public Status handle(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        //tell all NodeManagers to stop DEPLOYING the app and then UNDEPLOY it
        appContext.execute(ActionType.CANCEL_OP, false);
        // The cancel has to be sent before the undeploy, so the nodes stop deploying before the
        // partial deployment is removed.
        appContext.setCurrentRunningEvent(event, event.getEventAction());
        appContext.stopCaches();
        //undo whatever has been deployed so far
        appContext.execute(ActionType.UNDEPLOY, false);
        // Clears the stored plan, so the next deploy does not reuse the cancelled one.
        FlowUtil.updateFlowDeploymentPlan(null,appContext.getAppId());
        return Status.CREATED;
    }
    
}
