/*
 * Shared helper for the node-add handlers. It checks that the event is a membership event,
 * redeploys the flow onto the given nodes, and returns the deployment result map, which callers
 * test for emptiness.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.MembershipEvent;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NodeAddActionHandler {

    public static Map handleAddNode(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        if (!(event instanceof MembershipEvent)) {
            // Any other event type is rejected with IllegalStateException before anything is
            // deployed.
            throw new IllegalStateException("Unexpected event type found");
        }
        MembershipEvent nodeEvent = (MembershipEvent) event;
        List serverId = new ArrayList();
        serverId.add(nodeEvent.getMember());

        return appContext.deployFlowOnNodes(nodes, event.getEventAction());
    }
}
