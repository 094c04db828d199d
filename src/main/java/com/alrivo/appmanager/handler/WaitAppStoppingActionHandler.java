/*
 * Runs once stopping nodes respond and picks the next status from the action that started the
 * stop. Error actions end in CRASH or HALT without touching caches. Otherwise caches are stopped,
 * a node deletion redeploys the flow onto the managed nodes, and caches are started again.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.AppManager;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.Event.EventAction;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitAppStoppingActionHandler extends WaitResponseBaseActionHandler
{
	private static final Logger logger = LogManager.getLogger(AppManager.class);

	@Override 
	public StatusInfo.Status handleWaitResponseInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception
	{
		EventAction currentEvent = appContext.getCurrentRunningActionType();
		// SOFT_ERROR and NODE_ERROR give CRASH; SOFT_HALT_ERROR and NODE_HALT_ERROR give HALT;
		// every other action falls through to the cache restart.
		if(currentEvent == EventAction.SOFT_ERROR || currentEvent == EventAction.NODE_ERROR)
			return Status.CRASH;
		else if(currentEvent == EventAction.SOFT_HALT_ERROR || currentEvent == EventAction.NODE_HALT_ERROR)
			return Status.HALT;
        appContext.stopCaches();
        // Here the flow is redeployed before the server check, so redeployment has already
        // happened when NOT_ENOUGH_SERVERS is returned.
        if(currentEvent == EventAction.NODE_DELETED) {
        	appContext.deployFlowOnNodes(managedNodes, event.getEventAction());
        	if(!appContext.hasEnoughServers(managedNodes)) {
        		return Status.NOT_ENOUGH_SERVERS;
        	}
        }

        return appContext.startCaches();
	}

}
