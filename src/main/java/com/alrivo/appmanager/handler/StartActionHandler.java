package com.alrivo.appmanager.handler;

import java.util.ArrayList;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

/**
 * Starts a deployed application: its nodes start the flows; the start is then verified and the
 * sources started by the Wait handlers that follow.
 */
public class StartActionHandler extends BaseActionHandler {

	@Override
	Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
		// Exceptions are cleared before the start, not after, so those the context holds
		// afterwards come from this start.
		appContext.clearExceptions();
		return appContext.startApp();
	}
}
