/*
 * Carries a serializable notice of which server raised a late-checkpoint or checkpoint-completion
 * notification for which app or flow. All three values are set once in the constructor and only
 * read afterwards.
 */
package com.alrivo.appmanager.checkpoint.event;

import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class NotificationEvent implements Serializable{
	/**
	 * Kept fixed so serialized instances stay readable across builds while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 3720342492435508111L;
	public enum Notification{
		LATE_CHECKPOINT,
		CHECKPOINT_COMPLETETION
	}
	private UUID appUUID = null;
	private NotificationEvent.Notification notification = null;
	private UUID serverUUID = null;
	
	public NotificationEvent(UUID serverUUID,UUID appUUID, NotificationEvent.Notification notification){
		this.serverUUID = serverUUID;
		this.appUUID = appUUID;
		this.notification = notification;
	}
	
	public UUID getAppUUID(){
		return appUUID;
	}
	
	public NotificationEvent.Notification getNotification(){
		return notification;
	}
	
	public UUID getServerUUID(){
		return serverUUID;
	}
	
	@Override
	public String toString(){
		return "AppOrFlowUUID: "+appUUID+" Notification: "+notification+" Server UUID: "+serverUUID;
	}

}
