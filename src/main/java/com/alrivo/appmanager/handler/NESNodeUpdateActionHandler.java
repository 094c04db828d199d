/*
 * After a node update, redeploys the flow onto the given node list and starts caches if enough
 * servers remain.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NESNodeUpdateActionHandler extends BaseActionHandler {
	private static final Logger logger = LogManager.getLogger(NESNodeUpdateActionHandler.class);

	@Override
	MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, 
			ArrayList<UUID> nodes) throws Exception {

		// Update nodes and flow
		appContext.deployFlowOnNodes(nodes, event.getEventAction());
		
		// The server check runs after deployment, so the flow is already placed on the nodes even
		// when NOT_ENOUGH_SERVERS is returned and caches are not started.
		if (!appContext.hasEnoughServers(nodes)) {
			return MetaInfo.StatusInfo.Status.NOT_ENOUGH_SERVERS;
		}
		return appContext.startCaches();
	}
}
