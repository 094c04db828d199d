/*
 * Undeploys an app and returns it to CREATED. Caches are stopped first if the app is only
 * deployed, and then UNDEPLOY is executed. The checkpoint executor is shut down for apps with a
 * recovery period, the deployment plan is cleared unless this is a load-balance undeploy, and
 * recorded exceptions are cleared.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.checkpoint.CheckpointHelper;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.meta.MetaInfo.Flow;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnDeployActionHandler extends BaseActionHandler{
    
	private static final Logger logger = LogManager.getLogger(UnDeployActionHandler.class);
	@Override
	public StatusInfo.Status handleCallInternal(AppContext appContext, Event event,
			ArrayList<UUID> managedNodes) throws Exception {
			Flow flow = appContext.getFlow();
			// The flow name is passed as a supplier, so it is computed only if info logging is
			// enabled.
			logger.info("Undeploying the application for application {}", 
					 () -> flow.getFullName());
	       
	       // STOP_CACHES is sent only from DEPLOYED; from any other status the undeploy runs
	       // without it.
	       if(appContext.getCurrentStatus() == StatusInfo.Status.DEPLOYED)
	    	   appContext.execute(ActionType.STOP_CACHES, false);
	       appContext.execute(ActionType.UNDEPLOY, false);
	       if(appContext.getFlow().getRecoveryPeriod() > 0)
	            CheckpointHelper.get().shutDownExecutor(appContext.getAppId());
	       // A load-balance undeploy keeps the stored deployment plan; any other undeploy clears
	       // it by passing null.
	       if(event.getEventAction() != Event.EventAction.LOAD_BALANCE_UNDEPLOY){
	    	   updateFlowDeploymentPlan(null,appContext.getAppId());
	       }
	       appContext.clearExceptions();
	       return StatusInfo.Status.CREATED;
	}

}
