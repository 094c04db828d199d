/*
 * Runs once sources have started. It schedules the app's checkpoint and, if enabled, its data
 * validation, reports the end of a load-balance start to the health system, and normally returns
 * RUNNING. If the triggering event is a node deletion, it instead stops caches, checks the
 * remaining nodes, redeploys the flow on them and restarts caches.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.AppManager;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.Event.EventAction;
import com.alrivo.appmanager.healthsystem.event.AppHealthEvent;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo.Flow;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitAppStartingSourcesActionHandler extends WaitResponseBaseActionHandler
{
	private static final Logger logger = LogManager.getLogger(AppManager.class);

    @Override 
    public StatusInfo.Status handleWaitResponseInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception
    {
        AppManager appManager = Server.server.getAppManager();
        appManager.scheduleCheckpoint(appContext.getAppId());
        Flow app = appContext.getFlow();
        if(app.isDataValidationEnabled()){
       	 appManager.scheduleDataValidation(appContext.getAppId());
        }
        // The health event depends on the app's current running action, not on this event, being
        // LOAD_BALANCE_START.
        if(appContext.getCurrentRunningActionType() == EventAction.LOAD_BALANCE_START){
			appManager.getHealthSystem().insertHealthEvent(new AppHealthEvent(Event.EventAction.APP_LOAD_BALANCE_FINISHED, Server.getServer().getServerID(), app.getUuid()));
       }
        // On node deletion, caches stop before the server check, so a NOT_ENOUGH_SERVERS result
        // leaves caches stopped and the flow not redeployed.
        if(event.getEventAction() == EventAction.NODE_DELETED) {
        	appContext.stopCaches();
        	if(!appContext.hasEnoughServers(managedNodes)) {
        		return Status.NOT_ENOUGH_SERVERS;
        	}
        	
        	appContext.deployFlowOnNodes(managedNodes, event.getEventAction());
        	
    		// The status then comes from startCaches instead of being RUNNING.
    		return appContext.startCaches();
        }
        return StatusInfo.Status.RUNNING;
    }
}
