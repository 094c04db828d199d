/*
 * Starts data validation on every node the app is deployed on under a fresh command timestamp,
 * then returns the current status without waiting for replies.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InitiateDataValidationActionHandler extends BaseActionHandler {

    @Override
    MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
    	long commandTimestamp = BaseActionHandler.getNextCommandTimestamp();
        //Initiate data validation on all flows on all nodes
        Map<String, Object> params = new HashMap<>();
        params.put("COMMAND_TIMESTAMP", commandTimestamp);
		// waits for nodes to respond.
		appContext.startWaitingForCommandNotifications(Event.EventAction.NODE_APP_DATAVALIDATED, commandTimestamp);
        // Waiting for NODE_APP_DATAVALIDATED is registered before the command is sent, so replies
        // carrying this COMMAND_TIMESTAMP are already expected when the nodes act on it.
        appContext.execute(ActionType.START_DATAVALIDATION, appContext.getNodesDeployedOn(), params, false);
        return appContext.getCurrentStatus();
    }
}
