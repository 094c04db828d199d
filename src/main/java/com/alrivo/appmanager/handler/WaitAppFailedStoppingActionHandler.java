/*
 * Runs once nodes answer while an app is stopping after a failure: the caches are stopped and the
 * app is reported as CRASH.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.AppManager;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitAppFailedStoppingActionHandler extends WaitResponseBaseActionHandler
{
	private static final Logger logger = LogManager.getLogger(AppManager.class);

	@Override 
	public StatusInfo.Status handleWaitResponseInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception
	{
		// The result is CRASH regardless of the event or the node list, unless stopCaches throws.
		appContext.stopCaches();
		return StatusInfo.Status.CRASH;
	}
}
