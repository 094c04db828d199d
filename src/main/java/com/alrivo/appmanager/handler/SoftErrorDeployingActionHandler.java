/*
 * Turns a soft error during deployment into DEPLOY_FAILED. The exception is stored, the event is
 * recorded as the current running event, caches are stopped, the flow is undeployed, and the
 * deployment plan is reset, in that order.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.appmanager.event.AppManagerEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoftErrorDeployingActionHandler extends BaseActionHandler {
	private static final Logger logger = LogManager.getLogger(SoftErrorDeployingActionHandler.class);

	@Override
	public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
		AppManagerEvent nodeEvent = (AppManagerEvent)event;
		ExceptionEvent exceptionEvent = nodeEvent.getExceptionEvent();

		//store the exception event in the app context and the IMap
		appContext.addExceptionEventToIMap(exceptionEvent);

		// The event and its action are recorded as the current running event before teardown
		// begins, so the context reflects the failure while the caches and flow are being removed.
		appContext.setCurrentRunningEvent(event, event.getEventAction());

		//stop caches and undeploy the current flow
		appContext.stopCaches();
		// Undeploy is sent after caches are stopped, so the caches are shut down before the flow
		// is removed from the nodes.
		appContext.execute(ActionType.UNDEPLOY, false);

		//reset deployment plan
		FlowUtil.updateFlowDeploymentPlan(null, appContext.getAppId());

		// The status is fixed at DEPLOY_FAILED regardless of how the stop and undeploy calls went,
		// as long as none of them throws.
		return MetaInfo.StatusInfo.Status.DEPLOY_FAILED;
	}
}
