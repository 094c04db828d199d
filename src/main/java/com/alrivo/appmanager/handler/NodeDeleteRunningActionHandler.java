/*
 * Handles a member leaving a running app. If the member was a managed node, the app is stopped; a
 * stop that ends in DEPLOYED leads to redeploying on the remaining nodes and restarting caches,
 * subject to the server count. Otherwise the app keeps running, and a checkpoint is scheduled if
 * needed before the current status is returned.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.MembershipEvent;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class NodeDeleteRunningActionHandler extends BaseActionHandler {

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        if (!(event instanceof MembershipEvent)) {
            // Non-membership events are rejected before any state changes.
            throw new IllegalStateException("Unexpected event type found");
        }

        MembershipEvent nodeEvent = (MembershipEvent) event;
        if (appContext.removedManagedNode(nodeEvent.getMember())) {
            MetaInfo.StatusInfo.Status status = appContext.stopApp();
            // Only a stop that ends in DEPLOYED leads to redeployment; any other status from
            // stopApp is passed straight back.
            if (status == MetaInfo.StatusInfo.Status.DEPLOYED) {
                appContext.deployFlowOnNodes(nodes, event.getEventAction());
                if (!appContext.hasEnoughServers(nodes)) {
                    return MetaInfo.StatusInfo.Status.NOT_ENOUGH_SERVERS;
                }
                return appContext.startCaches();
            }
            return status;
        }

        // Schedule checkpoint on existing member
        Server.getServer().getAppManager().scheduleCheckpointIfNeeded (appContext.getAppId());
        // The checkpoint is scheduled only on the path where no managed node was removed, and it
        // runs before the status is read.
        return appContext.getCurrentStatus();
    }
}
