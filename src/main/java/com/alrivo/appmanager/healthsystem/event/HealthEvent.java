/*
 * Base of the health events: holds the raw source event and optional details. Each subclass fixes
 * its HealthEventType and the concrete type that getEvent() returns.
 */
package com.alrivo.appmanager.healthsystem.event;

public abstract class HealthEvent {

    /**
     * Health Event Types
     *
     */
    public enum HealthEventType {
        MONITOR_EVENT,
        NODE_EVENT,
        APP_EVENT,
        ALERT_EVENT,
        TIMER_EVENT
    }

    /**
     * Package-private, so subclasses in this package read and cast it directly in getEvent().
     */
    final Object event;
    final Object details;

    protected HealthEvent(Object event) {
        this.event = event;
        this.details = null;
    }

    protected HealthEvent(Object event, Object details) {
        this.event = event;
        this.details = details;
    }

    public abstract Object getEvent();

    public abstract HealthEventType getEventType();

    public Object getDetails() {
        return details;
    }
}
