/*
 * Reports an exception on a flow. The base Event gets no parameter map, so getParam(key) returns
 * null and getParam(key, default) returns the default. The ExceptionEvent travels in its own
 * field.
 */
package com.alrivo.appmanager.event;

import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.uuid.UUID;

public class AppManagerEvent extends Event {
    private static final long serialVersionUID = -8390275106723485614L;

    private final ExceptionEvent exceptionEvent;

    public AppManagerEvent(UUID flowId, EventAction eventAction, ExceptionEvent exceptionEvent) {
        super(flowId, eventAction, null);
        this.exceptionEvent = exceptionEvent;
    }

    public ExceptionEvent getExceptionEvent() {
        return exceptionEvent;
    }

    @Override
    public String toString() {
        return "EventAction=" + getEventAction()
            + "; flowId=" + getFlowId()
            + "; exception=" + exceptionEvent;
    }
}
