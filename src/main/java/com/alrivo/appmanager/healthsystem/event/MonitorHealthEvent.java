/*
 * Wraps a HealthRecord as a MONITOR_EVENT health event, which the symptom detector hands to the
 * monitor analyzer; details stay null.
 */
package com.alrivo.appmanager.healthsystem.event;

import com.alrivo.health.HealthRecord;

public class MonitorHealthEvent extends HealthEvent {

    public MonitorHealthEvent(HealthRecord event) {
        super(event);
    }

    @Override
    public HealthRecord getEvent() {
        return (HealthRecord) this.event;
    }

    @Override
    public HealthEventType getEventType() {
        return HealthEventType.MONITOR_EVENT;
    }

}
