/*
 * Wraps a NotificationQueryLayer to run a fixed query over notificationStore in 10-second jumping
 * windows on the user notification queue. compileAndStartUserQuery starts it, and results are read
 * back through the layer's shared result list.
 */
package com.alrivo.runtime.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.alrivo.uuid.AuthToken;

import java.util.ArrayList;

public class CreateUserNotificationQuery {

	private String baseQuery = "SELECT * FROM System$Notification.notificationStore [jumping 10 second];";
	private NotificationQueryLayer queryLayer;
	
	public CreateUserNotificationQuery(){
		queryLayer = new NotificationQueryLayer();
	}
	
	public void compileAndStartUserQuery(AuthToken token) throws Exception {
		queryLayer.compileAndStartNotificationQuery(token, baseQuery, QueueType.USER_NOTIFICATION_QUEUE);
	}
	
	public ArrayList<JsonNode> getUserNotificationResults(){
		ArrayList<JsonNode> notificationResults = queryLayer.getQueriedNotificationResults();
		return notificationResults;
	}
	public NotificationQueryLayer getQueryLayer(){
		return queryLayer;
	}
		
}
