/*
 * When a managed member leaves a deployed app, stops caches, redeploys the flow on the remaining
 * nodes, and restarts caches if enough servers remain. Otherwise it returns NOT_ENOUGH_SERVERS
 * with the caches left stopped.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.MembershipEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class NodeDeleteDeployedActionHandler extends BaseActionHandler {

    @Override
    MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        // This cast is unchecked, so a non-membership event fails here with ClassCastException
        // rather than the IllegalStateException the sibling handlers throw.
        MembershipEvent nodeEvent = (MembershipEvent) event;
        if (appContext.removedManagedNode(nodeEvent.getMember())) {
            // Stop caches and redeploy on the remaining nodes
            appContext.stopCaches();
            appContext.deployFlowOnNodes(nodes, event.getEventAction());
            if (!appContext.hasEnoughServers(nodes)) {
                return MetaInfo.StatusInfo.Status.NOT_ENOUGH_SERVERS;
            }
            return appContext.startCaches();
        }
        // A member that removedManagedNode does not report as removed leaves the caches and status
        // untouched.
        return appContext.getCurrentStatus();
    }

}
