/*
 * Takes no action for the event and returns the app's current status, so the state stays as it is.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class IdempotentActionHandler extends BaseActionHandler {

	@Override
	public Status handleCallInternal(AppContext appContext, Event event,ArrayList<UUID> managedNodes)
			throws MetaDataRepositoryException {
		return appContext.getCurrentStatus();
	}

}
