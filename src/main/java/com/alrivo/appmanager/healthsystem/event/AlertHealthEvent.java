/*
 * Wraps an AlertEvent as an ALERT_EVENT health event, which the symptom detector hands to the
 * alert analyzer; details stay null.
 */
package com.alrivo.appmanager.healthsystem.event;

import com.alrivo.proc.events.AlertEvent;

public class AlertHealthEvent extends HealthEvent {

    public AlertHealthEvent(AlertEvent event) {
        super(event);
    }

    @Override
    public AlertEvent getEvent() {
        return (AlertEvent) this.event;
    }

    @Override
    public HealthEventType getEventType() {
        return HealthEventType.ALERT_EVENT;
    }

}
