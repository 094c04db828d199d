/*
 * Confirms a command sent to one server on a flow. It carries the server id, the command's
 * timestamp and an optional serializable payload, and passes no parameter map to the base Event.
 */
package com.alrivo.appmanager.event;

import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class CommandConfirmationEvent extends Event {
    private static final long serialVersionUID = -1260853436417690925L;

    private final UUID serverId;
    private final long commandTimestamp;
    private final Serializable payload;

    public CommandConfirmationEvent(UUID flowId, EventAction eventAction, UUID serverId, long commandTimestamp,
            Serializable payload) {
        super(flowId, eventAction, null);
        this.serverId = serverId;
        this.commandTimestamp = commandTimestamp;
        this.payload = payload;
    }

    public UUID getServerId() {
        return serverId;
    }

    public long getCommandTimestamp() {
        return commandTimestamp;
    }

    public Serializable getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // The payload is left out of the log text; only the fields that identify the command are
        // shown.
        return "EventAction=" + getEventAction()
            + "; serverId=" + serverId
            + "; flowId=" + getFlowId()
            + "; commandTimestamp=" + commandTimestamp;
    }
}
