package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.OperationFailedException;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.MembershipEvent;
import com.alrivo.appmanager.event.NodeEvent;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

/**
 * Base for app actions that wait on responses from the nodes.
 * - Node returns a response or exception => it is removed from the list of pending nodes.
 * - Node deleted => it is removed from the managed nodes and the event is deferred.
 * - All nodes returned responses => the subclass decides the resulting status, unless an exception was reported.
 */
public abstract class WaitResponseBaseActionHandler implements ActionHandler {

    @Override
    public MetaInfo.StatusInfo.Status handle(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {

        // Get nodeId
        UUID serverId = null;
        ExceptionEvent exceptionEvent = null;

        // Any other event type leaves serverId null when it is passed to the wait-status check.
        if (event instanceof NodeEvent) {
            NodeEvent nodeEvent = (NodeEvent) event;
            serverId = nodeEvent.getServerId();
            exceptionEvent = nodeEvent.getExceptionEvent();
        } else if (event instanceof MembershipEvent) {
            MembershipEvent nodeEvent = (MembershipEvent) event;
            serverId = nodeEvent.getMember();
            exceptionEvent = null;

            // Drop the deleted node from the managed nodes
            if (nodeEvent.getEventAction() == Event.EventAction.NODE_DELETED) {

                // A deleted node is dropped from the managed set, so the wait no longer counts on
                // it. The event is also deferred for handling later.
                appContext.removedManagedNode(((MembershipEvent) event).getMember());
                // defer this event
                appContext.addEventToDeferredQueue(event);
            }
        }

        int waitCount = appContext.removedAndCheckWaitStatus(serverId, exceptionEvent);

        // Unless all nodes have responded, don't change the app status
        if (waitCount != 0)
            return appContext.getCurrentStatus();

        // All nodes have returned their responses

        // If there is an error, throw exception
        if (appContext.getLastWaitingExeptionEvent() != null) {
            // Raised only after every node has answered, so one failing node does not cut short
            // the wait for the others.
            throw new OperationFailedException(appContext.getLastWaitingExeptionEvent().message, appContext.getLastWaitingExeptionEvent());
        }

        MetaInfo.StatusInfo.Status status = handleWaitResponseInternal(appContext, event, managedNodes);

        // Not a final state yet: keep waiting for node responses
        if (!status.isFinalState())
            appContext.startWaitingForResponses(event.getEventAction().toString());

        return status;
    }

    public abstract MetaInfo.StatusInfo.Status handleWaitResponseInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception;
}
