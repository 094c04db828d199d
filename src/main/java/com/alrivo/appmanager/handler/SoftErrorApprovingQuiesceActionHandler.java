/*
 * Records a soft error raised during quiesce approval and drops all pending node waits. It then
 * maps SOFT_HALT_ERROR to HALT and any other action to CRASH.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.AppManagerEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class SoftErrorApprovingQuiesceActionHandler extends BaseActionHandler {

	@Override
	MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {

		// The cast assumes an AppManagerEvent, and the exception event it carries is stored before
		// the waits are cleared.
		ExceptionEvent exceptionEvent = ((AppManagerEvent)event).getExceptionEvent();
		//set exception event in the app context
		appContext.addExceptionEvent (exceptionEvent);
		//clears all waiting nodes after receiving reply from the error
		appContext.clearAllWaitingNodes();

		// For example, a SOFT_CRASH_ERROR or any action other than SOFT_HALT_ERROR falls through
		// to CRASH.
		if (event.getEventAction()== Event.EventAction.SOFT_HALT_ERROR)
			return MetaInfo.StatusInfo.Status.HALT ;
		return MetaInfo.StatusInfo.Status.CRASH;
	}
}
