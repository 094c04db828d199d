/*
 * Remote call that publishes one notification event to the notification stream of the server
 * executing it; call returns null.
 */
package com.alrivo.runtime.notification;

import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.BaseServer;

public class PublishNotification implements RemoteCall<Boolean>{
	
	public NotificationEvent notificationEvent;
	
	public PublishNotification(NotificationEvent notificationEvent){
		this.notificationEvent = notificationEvent;
	}
	
	@Override
	public Boolean call() throws Exception {
		BaseServer.getBaseServer().publishToNotificationStream(notificationEvent);
		return null;
	}
	
}
