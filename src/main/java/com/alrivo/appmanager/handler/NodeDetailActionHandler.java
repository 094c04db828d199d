/*
 * Records a node's status detail in the app context. It returns RECOVERING_SOURCES for a
 * component-recovery report and the current status for any other event.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.NodeEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class NodeDetailActionHandler extends BaseActionHandler {

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        // The event is cast to NodeEvent without a check, so other event types throw
        // ClassCastException.
        NodeEvent nodeEvent = (NodeEvent) event;
        appContext.updateStatusDetail(nodeEvent.getServerId(), nodeEvent.getEventDetail());
        // For NODE_APP_RECOVERING_COMPONENT the detail is still recorded first; only the returned
        // status is overridden.
        if (event.getEventAction() == Event.EventAction.NODE_APP_RECOVERING_COMPONENT)
            return MetaInfo.StatusInfo.Status.RECOVERING_SOURCES;
        return appContext.getCurrentStatus();
    }
}
