/*
 * Base of the serializable events that move an application's flow through its actions. Each event
 * names its flow, one EventAction and an optional parameter map, and subclasses add fields and
 * their own toString. Every field is final, and the map is held as given rather than copied.
 */
package com.alrivo.appmanager.event;

import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.Map;

public class Event implements Serializable {
    private static final long serialVersionUID = -4786201362981175803L;

    public enum EventAction {
        API_DEPLOY,
        API_START,
        API_STOP,
        API_UNDEPLOY,
        API_STATUS,
        API_QUIESCE,
        API_RESUME,
        IL_QUIESCE,
        SOFT_DEPLOY,
        SOFT_RESUME,
        SOFT_ERROR,
        SOFT_HALT_ERROR,
        NODE_ADDED,
        NODE_DELETED,
        NODE_ERROR,
        NODE_HALT_ERROR,
        NODE_APP_RECOVERING_COMPONENT,
        NODE_APP_CHECKPOINTED,
        NODE_APP_CHECKPOINT_CANCELLED,
        NODE_APP_QUIESCE_FLUSHED,
        NODE_APP_QUIESCE_CHECKPOINTED,
        NODE_APP_DATAVALIDATED,
        NODE_APP_DEPLOYED,
        NODE_APP_UNDEPLOYED,
        NODE_APP_STARTED,
        NODE_APP_START_VERIFIED,
        NODE_APP_SOURCES_STARTED,
        NODE_APP_STOPPED,
        NODE_APP_QUIESCE_APPROVED,
        NODE_APP_QUIESCE_DISAPPROVED,
        NODE_APP_CHECKPOINT_DISCARDED,
        INITIATE_CHECKPOINT,
        INITIATE_DATAVALIDATION,
        LOAD_BALANCE_STOP,
        LOAD_BALANCE_UNDEPLOY,
        LOAD_BALANCE_DEPLOY,
        LOAD_BALANCE_START,
        APP_LOAD_BALANCE_FINISHED,
        APP_LOAD_BALANCE_ERROR
    }

    private final UUID flowId;
    private final EventAction eventAction;
    private final Map<String, Object> params;

    public Event(UUID flowId, EventAction eventAction, Map<String, Object> params) {
        this.flowId = flowId;
        this.eventAction = eventAction;
        this.params = params;
    }

    public UUID getFlowId() {
        return flowId;
    }

    public EventAction getEventAction() {
        return eventAction;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * A null map is allowed, since several subclasses pass null; every key then reads as absent.
     */
    public Object getParam(String key) {
        return params == null ? null : params.get(key);
    }

    /**
     * A key mapped to null counts as absent too. For example, params {"retries"=null} with default
     * 3 returns 3, exactly as a missing key would.
     */
    public Object getParam(String key, Object defaultValue) {
        Object value = getParam(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public String toString() {
        // getSimpleName makes the log line name the runtime subclass, which matters for any
        // subclass that does not override toString.
        return getClass().getSimpleName() + " EventAction=" + eventAction + "; flowId=" + flowId + "; params=" + params;
    }
}
