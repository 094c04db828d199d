/*
 * Contract for a step that reacts to an app event on the given nodes and returns the app's
 * resulting status.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public interface ActionHandler {	
	
	public MetaInfo.StatusInfo.Status handle(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception;
	

}
