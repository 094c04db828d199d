/*
 * Handles a member leaving during quiesce approval. When the leaver was a managed node, all
 * pending waits are dropped and the app is stopped. If the stop lands in DEPLOYED, the flow is
 * redeployed on the remaining nodes and caches are restarted, provided enough servers remain.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.MembershipEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class NodeDeleteApprovingQuiesceActionHandler extends BaseActionHandler {

    @Override
    MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        if (!(event instanceof MembershipEvent)) {
            throw new IllegalStateException("Unexpected event type found");
        }
        MembershipEvent nodeEvent = (MembershipEvent) event;
        // When removedManagedNode returns false, nothing is stopped and the current status is
        // returned.
        if (appContext.removedManagedNode(nodeEvent.getMember())) {
            // Waits are cleared before stopping so that no pending wait, including one on the
            // departed node, survives into the stopped state.
            appContext.clearAllWaitingNodes();
            MetaInfo.StatusInfo.Status status = appContext.stopApp();
            if (status == MetaInfo.StatusInfo.Status.DEPLOYED) {
                appContext.deployFlowOnNodes(nodes, event.getEventAction());
                if (!appContext.hasEnoughServers(nodes)) {
                    return MetaInfo.StatusInfo.Status.NOT_ENOUGH_SERVERS;
                }
                return appContext.startCaches();
            }
            // Any status from stopApp other than DEPLOYED is returned without redeploying.
            return status;
        }
        return appContext.getCurrentStatus();
    }
}
