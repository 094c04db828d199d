/*
 * Handles a member leaving while the app is quiescing. It builds a CONTINUE exception event for
 * the app and puts NODE_DELETED events on the deferred queue for later handling. It then asks the
 * context to remove the member from its waits; a result of zero becomes an exception carrying the
 * last awaited exception event's message. Any other result returns the current status.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.MembershipEvent;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

/**
 * @see com.alrivo.appmanager.handler.ActionHandler
 */
public class NodeRemoveQuiescingStateActionHandler implements ActionHandler {
    @Override
    public MetaInfo.StatusInfo.Status handle(AppContext context, Event event, ArrayList<UUID> nodes) throws Exception {
        UUID serverId = null;
        ExceptionEvent exceptionEvent = null;

        // The assert runs only when assertions are enabled; otherwise a wrong event type fails at
        // the cast below.
        assert (event instanceof MembershipEvent) : "NodeRemoveQuiescingStateActionHandler only handles MembershipEvents but recevived a " + event.getClass();
        MembershipEvent nodeEvent = (MembershipEvent) event;
        serverId = nodeEvent.getMember();
        exceptionEvent = new ExceptionEvent();
        exceptionEvent.setAction(ActionType.CONTINUE);
        exceptionEvent.setAppid(context.getAppId());
        exceptionEvent.setMessage("Node deleted during quiescing");
        // Only NODE_DELETED is deferred; other membership actions still clear the wait but are not
        // requeued.
        if (nodeEvent.getEventAction() == Event.EventAction.NODE_DELETED) {
            context.addEventToDeferredQueue(event);
        }

        //check if we are waiting for this exception event from this server. If yes, remove
        if (context.removedAndCheckWaitStatus(serverId, exceptionEvent) == 0) {
            // A zero result from removedAndCheckWaitStatus is treated as failure, and the message
            // gets the last waiting exception event's text appended when one is recorded.
            String message = "Removing quiescing failed: ";
            if (context != null && context.getLastWaitingExeptionEvent() != null)
                message += context.getLastWaitingExeptionEvent().message;
            throw new Exception(message);
        }
        return context.getCurrentStatus();
    }
}
