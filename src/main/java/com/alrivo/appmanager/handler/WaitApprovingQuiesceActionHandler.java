/*
 * Once quiesce is approved, sends QUIESCE_FLUSH to every node the app is deployed on, stamped with
 * a fresh command timestamp, and moves the app to QUIESCING.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitApprovingQuiesceActionHandler extends WaitResponseBaseActionHandler {

	private static final Logger logger = LogManager.getLogger(WaitApprovingQuiesceActionHandler.class);

	@Override 
	public StatusInfo.Status handleWaitResponseInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception{
		long commandTimestamp = BaseActionHandler.getNextCommandTimestamp();
		Map<String, Object> params = event.getParams();
		// A null map is replaced so the timestamp can still be added; a non-null map is the
		// event's own and gains the key in place.
		if(params == null)
			params = new HashMap<>();
        params.put("COMMAND_TIMESTAMP", commandTimestamp);
        Log.Commands.info("Starting a Quiesce Flush for app {} at timestamp {}", () -> appContext.getAppName(), () -> commandTimestamp);
	    appContext.execute(ActionType.QUIESCE_FLUSH, appContext.getNodesDeployedOn(), params, false);

		// QUIESCING is returned as soon as the flush is sent; its completion is not awaited here.
		return StatusInfo.Status.QUIESCING;
	}

}
