/*
 * Completes the starting phase by asking the app context to verify the start and returning that
 * status. Whether verification returns or throws, the distributed startup-signal set tied to an
 * API request is destroyed.
 */
package com.alrivo.appmanager.handler;

import com.hazelcast.core.ISet;
import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.ApiCallEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class WaitAppStartingActionHandler extends WaitResponseBaseActionHandler
{

    @Override 
    public StatusInfo.Status handleWaitResponseInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception
    {
    	try {
			return appContext.verifyStart();
		} finally {
			// Only API call events with a request id have a set to destroy; its name is
			// "StartupSignals" followed by the request id.
			if (event != null && event instanceof ApiCallEvent) {
				ApiCallEvent apiCallEvent = (ApiCallEvent) event;
				if (apiCallEvent.getRequestId() != null) {
					ISet m = HazelcastSingleton.get()
							.getSet("StartupSignals" + apiCallEvent.getRequestId().toString());
					m.destroy();
				}
			}
		}
    }
}
