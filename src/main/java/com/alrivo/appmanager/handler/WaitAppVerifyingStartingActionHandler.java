/*
 * Starts the app's sources once start verification is answered. The parameters come from the event
 * plus, for an API-started run, a recovery description and the name of the request's
 * startup-signal set. The set for this event's request is destroyed afterwards, whether
 * startSources returns or throws.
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
import java.util.HashMap;
import java.util.Map;

public class WaitAppVerifyingStartingActionHandler extends WaitResponseBaseActionHandler {

	@Override
	public StatusInfo.Status handleWaitResponseInternal(AppContext appContext, Event event,
					ArrayList<UUID> managedNodes) throws Exception {
		try {
			Map<String, Object> params = event.getParams();
			// A null map is replaced with an empty one so the puts below have a target; a non-null
			// map is the event's own and is changed in place.
			if (params == null) {
				params = new HashMap<>();
			}
			Event originalEvent = appContext.getCurrentRunningEvent();
			if (originalEvent != null && originalEvent instanceof ApiCallEvent) {
				ApiCallEvent apiCallEvent = (ApiCallEvent) originalEvent;
				// Both extra parameters are added only when the original API call carried
				// RECOVERYDESCRIPTION. They come from the stored current running event, while the
				// cleanup below uses the incoming event.
				Object value = apiCallEvent.getParam("RECOVERYDESCRIPTION");
				if (value != null) {
					params.put("RecoveryDescription", value);
					params.put("StartupSignalsSetName",
							"StartupSignals" + apiCallEvent.getRequestId().toString());
				}
			}
			return appContext.startSources(params);

		} finally {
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
