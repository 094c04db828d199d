/*
 * Wraps an application event action with the ids of the server and application it concerns. It is
 * tagged APP_EVENT so the symptom detector routes it to the app analyzer.
 */
package com.alrivo.appmanager.healthsystem.event;

import com.alrivo.appmanager.event.Event;
import com.alrivo.uuid.UUID;

public class AppHealthEvent extends HealthEvent {

    private UUID serverId;
    private UUID appId;

    public AppHealthEvent(Event.EventAction event, UUID serverId, UUID appId) {
        super(event);
        this.serverId = serverId;
        this.appId = appId;
    }

    /**
     * Keeps the failure as the event's details, readable through getDetails(); the three-argument
     * constructor leaves details null.
     */
    public AppHealthEvent(Event.EventAction event, UUID serverId, UUID appId, Throwable exception) {
        super(event, exception);
        this.serverId = serverId;
        this.appId = appId;
    }

    @Override
    public Event.EventAction getEvent() {
        return (Event.EventAction) this.event;
    }

    @Override
    public HealthEventType getEventType() {
        return HealthEventType.APP_EVENT;
    }

    public UUID getServerId() {
        return serverId;
    }

    public UUID getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        return "AppHealthEvent{" +
                "serverId=" + serverId +
                ", appId=" + appId +
                ", event=" + event +
                '}';
    }
}
