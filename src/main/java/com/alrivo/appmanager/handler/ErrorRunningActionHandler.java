/*
 * Reacts to an error that a node reports while the app runs. An error from the current epoch is
 * recorded and the app is stopped, and the result of stopping becomes the status. An error from
 * any other epoch is logged and ignored.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.NodeEvent;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorRunningActionHandler extends BaseActionHandler{
	    private static final Logger logger = LogManager.getLogger(ErrorRunningActionHandler.class);

		@Override
		public Status handleCallInternal(AppContext appContext, Event event,
				ArrayList<UUID> managedNodes) throws Exception {
			ExceptionEvent ex = ((NodeEvent) event).getExceptionEvent();

			// Epochs are compared with compareTo, so only an exact match counts as the current
			// epoch.
			if (ex.getEpochNumber().compareTo(appContext.getEpochNumber()) == 0) {
				appContext.addExceptionEvent(ex);
				return appContext.stopApp();
			} else {
				logger.error("Ignoring Error event because epoch in exception event {} does not match epoch in appContext {}",
						ex.getEpochNumber(), appContext.getEpochNumber());

				return appContext.getCurrentStatus();
			}
			
		}

}
