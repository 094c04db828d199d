/*
 * Handles a node add by redeploying the flow onto the new node list. If that produced changes, the
 * app is stopped and stopApp's status is returned; otherwise the current status stands.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Map;

public class NodeAddRunningActionHandler extends BaseActionHandler {

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        Map deployResult = NodeAddActionHandler.handleAddNode(appContext, event, nodes);
        if (deployResult.isEmpty()) {
            return appContext.getCurrentStatus();
        }
        // Unlike the crash and deployed variants, caches are not restarted here; stopping the
        // whole app is the response.
        return appContext.stopApp();
    }
}
