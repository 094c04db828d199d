/*
 * Carries one API request on a flow: the base Event's action and parameters, plus the id of the
 * request that raised it. toString puts the request id next to the flow id in the log text.
 */
package com.alrivo.appmanager.event;

import com.alrivo.uuid.UUID;

import java.util.Map;

public class ApiCallEvent extends Event {
    private static final long serialVersionUID = 3315093702573841270L;

    private final UUID requestId;

    public ApiCallEvent(UUID flowId, EventAction eventAction, Map<String, Object> params, UUID requestId) {
        super(flowId, eventAction, params);
        this.requestId = requestId;
    }

    public UUID getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "EventAction=" + getEventAction()
            + "; requestId=" + requestId
            + "; flowId=" + getFlowId()
            + "; params=" + getParams();
    }
}
