/*
 * Handles a node add by redeploying the flow through the shared helper. It restarts caches over
 * the new node set only when that deployment reported changes.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Map;

public class NodeAddCrashActionHandler extends BaseActionHandler {

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        Map deployResult = NodeAddActionHandler.handleAddNode(appContext, event, nodes);
        // An empty deploy result means nothing changed, so the current status is returned and the
        // caches are left alone.
        if (deployResult.isEmpty()) {
            return appContext.getCurrentStatus();
        }
        //cluster has changed, restart caches
        appContext.stopCaches();
        // Caches are stopped before being started again, so the restart picks up the changed
        // cluster.
        return appContext.startCaches();
    }

}
