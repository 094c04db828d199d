/*
 * Ignores the event and reports the app's current status unchanged; it implements ActionHandler
 * directly rather than going through BaseActionHandler.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class NoOpActionHandler implements ActionHandler {

	@Override
	public MetaInfo.StatusInfo.Status handle(AppContext appContext, Event event,
			ArrayList<UUID> nodes) throws Exception {
		return appContext.getCurrentStatus();

	}
}
