/*
 * Ties an event action on a flow to one server id, with an optional map of extra details that
 * toString prints alongside them.
 */
package com.alrivo.appmanager.event;

import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.Map;

public class LoadBalanceEvent extends Event {
    private final UUID serverId;

    public LoadBalanceEvent(UUID flowId, UUID serverId, EventAction event,
            Map<String, Object> params) {
        super(flowId, event, params);
        this.serverId = serverId;
    }

    public LoadBalanceEvent(UUID flowId, UUID serverId, EventAction event) {
        // Supplies an empty HashMap so events built without details still pass a non-null, mutable
        // map.
        this(flowId, serverId, event, new HashMap<String, Object>());
    }

    public UUID getServerId() {
        return serverId;
    }

    @Override
    public String toString() {
        return "EventAction=" + getEventAction()
            + "; serverId=" + serverId
            + "; flowId=" + getFlowId()
            + "; details=" + getParams();
    }
}
