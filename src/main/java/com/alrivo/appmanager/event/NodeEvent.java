/*
 * Reports what happened on one server within a flow. It carries the base action and parameters,
 * the server id, an optional exception and a free-text detail. All fields are set only by the
 * constructor, and toString writes every one of them, params included.
 */
package com.alrivo.appmanager.event;

import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.uuid.UUID;

import java.util.Map;

public class NodeEvent extends Event {
    private static final long serialVersionUID = 6072480437931160552L;

    private final UUID serverId;
    private final ExceptionEvent exceptionEvent;
    private final String eventDetail;

    public NodeEvent(UUID flowId, EventAction eventAction, Map<String, Object> params, UUID serverId,
            ExceptionEvent exceptionEvent, String eventDetail) {
        super(flowId, eventAction, params);
        this.serverId = serverId;
        this.exceptionEvent = exceptionEvent;
        this.eventDetail = eventDetail;
    }

    public UUID getServerId() {
        return serverId;
    }

    public ExceptionEvent getExceptionEvent() {
        return exceptionEvent;
    }

    public String getEventDetail() {
        return eventDetail;
    }

    @Override
    public String toString() {
        return "EventAction=" + getEventAction()
            + "; serverId=" + serverId
            + "; flowId=" + getFlowId()
            + "; detail=" + eventDetail
            + "; exception=" + exceptionEvent
            + "; params=" + getParams();
    }
}
