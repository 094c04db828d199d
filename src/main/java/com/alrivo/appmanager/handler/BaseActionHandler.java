package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.appmanager.event.Event;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseActionHandler implements ActionHandler {
	private static final Logger logger = LogManager.getLogger(BaseActionHandler.class);

	/**
	 * Timestamp handed out most recently, shared by all handlers; -1 until the first call.
	 */
	private static long last = -1;

	/**
	 * Returns the current time in milliseconds for a new command, or one more than the
	 * timestamp handed out last if the current time would not exceed it.
	 */
	protected synchronized static long getNextCommandTimestamp() {
		long now = System.currentTimeMillis();

		// Any value not above the last one is bumped, so returned timestamps always increase.
		if (now <= last) {
			// This can be triggered by a super fast clock or by a really fast sequence of
			// commands so it isn't a problem.
			logger.warn("Rare but nonproblematic case: two commands would have started with the same timestamp but the subsequent one was safely incremented");
			// Example: with last at 1000 and a clock reading of 1000, this call returns 1001.
			now = last + 1;
		}

		last = now;

		return now;
	}


	@Override
	public Status handle(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
		// Each subclass decides the next status; this wrapper only adds the response-wait
		// bookkeeping.
		Status status = handleCallInternal(appContext, event, nodes);
		if(!status.isFinalState()) {
			// Returning the current status, or one equivalent to it, starts no new wait, so
			// repeating a step does not restart the wait.
			if(!Status.areEquivalent(appContext.getCurrentStatus(), status)) {
				// Start waiting for responses only when moving to a different non-final status
				appContext.startWaitingForResponses(event.getEventAction().toString());
			}
		}
		return status;
	}

	/**
	 * Handle the next step towards handling the event and return the resulting app state.
	 */
	abstract Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception;

	/**
	 * Passing null for the plan is how other handlers clear the stored plan after an undeploy.
	 */
	public void updateFlowDeploymentPlan(List<MetaInfo.Flow.Detail> deploymentPlan, UUID flowId) throws MetaDataRepositoryException{
		FlowUtil.updateFlowDeploymentPlan(deploymentPlan, flowId);
	}

	public MetaInfo.Flow getFlow(UUID appId) throws MetaDataRepositoryException{
		return FlowUtil.getFlow(appId);
	}
}
