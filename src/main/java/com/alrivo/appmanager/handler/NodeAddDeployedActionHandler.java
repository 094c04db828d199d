/*
 * Handles a node add on a deployed app by redeploying the flow through the shared helper, then
 * stopping and restarting caches only if the deployment map is non-empty.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Map;

public class NodeAddDeployedActionHandler extends BaseActionHandler {

    @Override
    MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        Map deployResult = NodeAddActionHandler.handleAddNode(appContext, event, nodes);
        // An empty map skips the cache restart and returns the current status unchanged.
        if (deployResult.isEmpty()) {
            return appContext.getCurrentStatus();
        }
        //cluster has changed, restart caches
        appContext.stopCaches();
        // The stop runs before the start so the caches come back over the new node set.
        return appContext.startCaches();
    }
}
