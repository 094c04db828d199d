/*
 * Runs a notification query against the on-demand notification queue for an authenticated token
 * and returns the matching notifications as JSON nodes.
 */
package com.alrivo.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.alrivo.runtime.notification.NotificationQueryLayer;
import com.alrivo.runtime.notification.QueueType;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.util.ArrayList;

public class NotificationStoreQueryAPI {

    /**
     * An unauthenticated token raises SecurityException before any query is compiled. Each call
     * uses a new query layer, and the query is compiled and started before its results are read.
     */
    public ArrayList<JsonNode> getQueriedNotificationData( AuthToken token,String query ) throws Exception{
        if(WASecurityManager.get().isAuthenticated(token)) {
            NotificationQueryLayer queryLayer = new NotificationQueryLayer();
            queryLayer.compileAndStartNotificationQuery(token,query, QueueType.ON_DEMAND_NOTIFICATION_QUEUE);
            ArrayList<JsonNode> notificationResults = queryLayer.getQueriedNotificationResults();
            return notificationResults;
        }else{
            throw new SecurityException("Inputted user token is not authenticated");
        }
    }
}
