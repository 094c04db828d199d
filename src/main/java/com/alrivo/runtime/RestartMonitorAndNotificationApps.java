/*
 * Restarts the monitoring applications and then the notification application from one public entry
 * point. The monitoring restart stops and undeploys the monitor app, calls
 * MonitorApp.getMonitorApp(), then soft-deploys two named global applications by sending node
 * events. The notification restart builds a query validator holding a context for the security
 * manager's token. It registers that token in the shared auth-token map as an "admin" session
 * while the helper stops, undeploys and recreates the notification app. It then removes the token
 * and refreshes the security manager's internal maps.
 */
package com.alrivo.runtime;

import com.hazelcast.core.IMap;
import com.alrivo.appmanager.EventQueueManager;
import com.alrivo.appmanager.event.Event;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorApp;
import com.alrivo.runtime.notification.NotificationAppHelper;
import com.alrivo.security.SessionInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

public class RestartMonitorAndNotificationApps {
    
    private void StopAndStartNotificationApp() throws MetaDataRepositoryException {
        // The validator gets a context created from the same token that is passed to every helper
        // call below, so both refer to one session.
        QueryValidator qv = new QueryValidator(BaseServer.getBaseServer());
        AuthToken tempToken = WASecurityManager.get().getTOKEN();
        Context ctx = BaseServer.getBaseServer().createContext(tempToken);
        qv.addContext(ctx.getAuthToken(), ctx);
        qv.setUpdateMode(true);
        IMap<AuthToken, SessionInfo> authTokens = HazelcastSingleton.getAuthTokensMap();
        SessionInfo value = new SessionInfo("admin", System.currentTimeMillis());
        // The token is in the shared map only between this put and the remove below; if a helper
        // call throws, the remove is not reached and the entry stays.
        authTokens.put(tempToken, value);
        NotificationAppHelper notificationAppHelper = new NotificationAppHelper(qv);
        notificationAppHelper.stopNotificationApp(tempToken);
        notificationAppHelper.undeployNotificationApp(tempToken);
        notificationAppHelper.createAndRunNotificationApp(tempToken);
        authTokens.remove(tempToken);
        // Runs after the temporary session is gone, so the refreshed maps are rebuilt without it.
        WASecurityManager.get().refreshInternalMaps(null);
    }
    
    private void StopAndStartMonitoringApp() throws Exception {
        MonitorApp.stopAndUndeployMonitorApp();
        // The returned monitor app is discarded; only the call itself matters here.
        MonitorApp.getMonitorApp();
        startMonitorApp();
    }
    
    private void startMonitorApp() throws Exception {
        // Both applications are looked up by name in the "Global" namespace with the security
        // manager's token; a result that is not a Flow fails the cast with ClassCastException.
        MetaInfo.Flow monitoringSourceApp = (MetaInfo.Flow) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.APPLICATION, "Global", "MonitoringSourceApp", null, WASecurityManager.get().getTOKEN());
        MetaInfo.Flow monitoringProcessApp = (MetaInfo.Flow) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.APPLICATION, "Global", "MonitoringProcessApp", null, WASecurityManager.get().getTOKEN());
        // Each event gets a fresh time-based UUID; the source app is soft-deployed before the
        // process app.
        EventQueueManager.get().sendNodeEvent(new UUID(System.currentTimeMillis()), Event.EventAction.SOFT_DEPLOY, monitoringSourceApp.getUuid());
        EventQueueManager.get().sendNodeEvent(new UUID(System.currentTimeMillis()), Event.EventAction.SOFT_DEPLOY, monitoringProcessApp.getUuid());
    }
    
    /**
     * Monitoring is restarted first; if it throws, the notification app is not touched.
     */
    public void RestartMonAndNotificationApps() throws Exception{
    	StopAndStartMonitoringApp();
    	StopAndStartNotificationApp();
    }
}
