/*
 * Wraps a node event action with the id of the node it concerns. It is tagged NODE_EVENT so the
 * symptom detector sends it to the node analyzer distributor.
 */
package com.alrivo.appmanager.healthsystem.event;

import com.alrivo.appmanager.event.Event;
import com.alrivo.uuid.UUID;

public class NodeHealthEvent extends HealthEvent {

    private UUID nodeId;

    public NodeHealthEvent(Event.EventAction event, UUID nodeId) {
        super(event);
        this.nodeId = nodeId;
    }

    public UUID getNodeId() {
        return nodeId;
    }

    @Override
    public Event.EventAction getEvent() {
        return (Event.EventAction) this.event;
    }

    @Override
    public HealthEventType getEventType() {
        return HealthEventType.NODE_EVENT;
    }

    /**
     * Details are left out; they are always null here because only the one-argument base
     * constructor is used.
     */
    @Override
    public String toString() {
        return "NodeHealthEvent{" +
                "nodeId=" + nodeId +
                ", event=" + event +
                '}';
    }
}
