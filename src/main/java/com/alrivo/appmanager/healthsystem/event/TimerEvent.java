/*
 * Describes a scheduled tick for a node at a given time, tagged TIMER_EVENT for the timer
 * analyzer.
 */
package com.alrivo.appmanager.healthsystem.event;

import com.alrivo.uuid.UUID;

import java.time.LocalDateTime;

public class TimerEvent extends HealthEvent {

    private UUID nodeId;
    private LocalDateTime timestamp;

    public TimerEvent(UUID nodeId, LocalDateTime timestamp) {
        // There is no source event, so getEvent() returns null and readers must use the node id
        // and timestamp instead.
        super(null);
        this.nodeId = nodeId;
        this.timestamp = timestamp;
    }

    public UUID getNodeId() {
        return nodeId;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    @Override
    public Object getEvent() {
        return this.event;
    }

    @Override
    public HealthEventType getEventType() {
        return HealthEventType.TIMER_EVENT;
    }
}
