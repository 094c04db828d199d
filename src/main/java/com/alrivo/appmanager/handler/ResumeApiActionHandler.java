/*
 * Resumes an app by clearing recorded exceptions, redeploying the flow on the given nodes and
 * starting caches. It reports DEPLOYING rather than the status startCaches returns.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class ResumeApiActionHandler extends BaseActionHandler {

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {
        appContext.clearExceptions();
        appContext.deployFlowOnNodes(nodes, event.getEventAction());
        // Exceptions are cleared and the flow is deployed even when this check then returns
        // NOT_ENOUGH_SERVERS.
        if (!appContext.hasEnoughServers(nodes)) {
            return MetaInfo.StatusInfo.Status.NOT_ENOUGH_SERVERS;
        }
        appContext.startCaches();
        return MetaInfo.StatusInfo.Status.DEPLOYING;
    }
}
