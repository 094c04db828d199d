/*
 * Manages the notification application in the System$Notification namespace.
 * createAndRunNotificationApp checks that the caller is an administrator, looks up the app, and
 * drives it through create, deploy and run. It recompiles or redeploys the app when the app is
 * invalid or its encryption flag has changed. Each lifecycle step first calls
 * useNotificationNamespace, which creates the namespace if it is absent and switches to it, and
 * then issues a statement through the shared QueryValidator. getNotificationStore separately
 * resolves the store's metadata and fetches its live WactionStore from the server's open flow.
 */
package com.alrivo.runtime.notification;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.persistence.WactionStore;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.QueryValidator;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationAppHelper {
	
	private static Logger logger = LogManager.getLogger(NotificationAppHelper.class);

	public static String notificationAppName = "NotificationSourceApp";
	public static String notificationAppNamespace = "System$Notification";
	/**
	 * Returned as is by getNotificationAppHelper; the constructor leaves it untouched.
	 */
	public static NotificationAppHelper notificationAppHelper;
    
    /**
     * Both fields are set by getNotificationStore and overwritten on each call.
     */
    public MetaInfo.Flow notificationStoreObj;
    public WactionStore notificationStore;
    private MetadataRepository metadataRepository = MetadataRepository.getINSTANCE();
    private QueryValidator qv;

	public NotificationAppHelper(QueryValidator qv){
		this.qv = qv;
	}
	
	public static NotificationAppHelper getNotificationAppHelper(){
		return notificationAppHelper;
	}
	
	/**
	 * Reloads the store metadata on each call; if no store is found the field becomes null, which
	 * getNotificationStore reports as not found.
	 */
	private void setNotificationStoreObj(AuthToken token) throws MetaDataRepositoryException{
		notificationStoreObj = (MetaInfo.Flow) metadataRepository.getMetaObjectByName(
                EntityType.WACTIONSTORE, notificationAppNamespace, "notificationStore", null,
                token);
	}
     
    /**
     * Uses the metadata UUID to find the open Flow on the base server and asks that flow for the
     * WactionStore with the same UUID. It returns null only when the metadata is missing. If
     * fetching the store throws, a warning is logged and whatever notificationStore held before is
     * returned.
     */
    public WactionStore getNotificationStore(AuthToken token) throws Exception {
        setNotificationStoreObj(token);
        if (notificationStoreObj != null) {
            UUID uuid = notificationStoreObj.getUuid();
            Flow notificationStoreFlow = (Flow)
                    BaseServer.getBaseServer().getOpenObject(uuid);
            try {
                notificationStore = notificationStoreFlow.getWactionStore(uuid);
            } catch (Exception ex) {
                logger.warn("Could not retrieve Waction Store: notificationStore.", ex);
            }
            return notificationStore;
        } else {
            logger.warn("Could not find notificationStore Object.");
        }
        return null;
    }
	
    /**
     * Non-administrators are rejected before anything is read. An existing app whose metadata is
     * invalid is recompiled first, after any changed encryption flag is applied and saved. A
     * missing app is created from the template, then deployed and run.
     */
    public void createAndRunNotificationApp(AuthToken token) throws MetaDataRepositoryException{
    	if(!isAllowedToModifyNotificationApp(token)){
    		throw new com.alrivo.exception.SecurityException("Only administrators can modify the Notification App");
    	}
    	MetaInfo.Flow notificationApp = (MetaInfo.Flow) metadataRepository.getMetaObjectByName(
                EntityType.APPLICATION, notificationAppNamespace, notificationAppName, null,
                token);
    	Context context = new Context(token);
    	
    	if (notificationApp != null) {
            logger.info("Notification App Exists, Checking whether it is valid or not");
    		if(!notificationApp.getMetaInfoStatus().isValid()){
    			logger.info("Notification App is not valid, recompiling Notification App");
    			// A changed encryption flag is applied and saved before the app is recompiled.
    			if(notificationApp.isEncryptionFlagChanged()){
     				notificationApp.alterEncryptionFlag();
     				metadataRepository.updateMetaObject(notificationApp, token);
     			}
    			context.alterAppOrFlow(EntityType.APPLICATION, Utility.convertToFullName(notificationAppNamespace, notificationAppName), true);
        		logger.info("Notification App was not running ... running now");
    		}
    		// Status is read after any recompile. CREATED is deployed and run, and DEPLOYED is
    		// run. RUNNING is restarted only when the flag changed. Any other status leaves the
    		// app as it is.
    		MetaInfo.StatusInfo.Status notificationAppStatus = 
    				FlowUtil.getCurrentStatus(notificationApp.getUuid()).getStatus();
    		if (MetaInfo.StatusInfo.Status.areEquivalent(notificationAppStatus, MetaInfo.StatusInfo.Status.CREATED)) {
    			if(notificationApp.isEncryptionFlagChanged()){
     				notificationApp.alterEncryptionFlag();
     				metadataRepository.updateMetaObject(notificationApp, token);
     			}
    			deployNotificationApp(token);
    			runNotificationApp(token);
            } else if (MetaInfo.StatusInfo.Status.areEquivalent(notificationAppStatus, MetaInfo.StatusInfo.Status.DEPLOYED)) {
    			if(notificationApp.isEncryptionFlagChanged()){
     				notificationApp.alterEncryptionFlag();
     				metadataRepository.updateMetaObject(notificationApp, token);
     				// A deployed app is undeployed and redeployed only when its encryption flag
     				// changed; otherwise it is just started.
     				undeployNotificationApp(token);
         			deployNotificationApp(token);
         		}
    			runNotificationApp(token);
            } else if (MetaInfo.StatusInfo.Status.areEquivalent(notificationAppStatus, MetaInfo.StatusInfo.Status.RUNNING)) {
     			if(notificationApp.isEncryptionFlagChanged()){
     				notificationApp.alterEncryptionFlag();
     				metadataRepository.updateMetaObject(notificationApp, token);
     				// A running app is stopped and undeployed before it is redeployed with the new
     				// flag. Without a flag change it is not touched.
     				stopNotificationApp(token);
     				undeployNotificationApp(token);
         			deployNotificationApp(token);
         			runNotificationApp(token);
     			}
    		}
    	}
    	else{
        	createNotificationApp(token);
        	deployNotificationApp(token);
    		runNotificationApp(token);
        }
    	
    }
    
    /**
     * Compiles notificationApp.tql from the classpath in the notification namespace. I/O and
     * repository errors are logged, not thrown, so createAndRunNotificationApp goes on to deploy
     * even when this step failed. Guava's getResource throws IllegalArgumentException for a
     * missing template, outside the try block.
     */
    public void createNotificationApp(AuthToken token){
    	URL url = Resources.getResource("notificationApp.tql");
		try {
			useNotificationNamespace(token);
			String templateString = Resources.toString(url, Charsets.UTF_8);
			qv.compileText(token, templateString, null);
		} catch (IOException | MetaDataRepositoryException e) {
			logger.warn("Notification Template could not be loaded..", e);
		}
    }
    
    public void deployNotificationApp(AuthToken token) throws MetaDataRepositoryException{
		useNotificationNamespace(token);
		// Deploys the application to the default group with the all strategy.
		HashMap<String, String> deploymentData = new HashMap<>();
		deploymentData.put("flow", notificationAppName);
        deploymentData.put("group", "default");
        deploymentData.put("strategy", "all");
		qv.CreateDeployFlowStatement(token, "APPLICATION", deploymentData, null);
    }
    
	/**
	 * After the start statement, the app metadata is reloaded, its status is marked anonymous, and
	 * it is saved back.
	 */
	public void runNotificationApp(AuthToken token) throws MetaDataRepositoryException{
		useNotificationNamespace(token);
		qv.CreateStartFlowStatement(token, notificationAppName, "APPLICATION");
		MetaInfo.Flow notificationApp = (MetaInfo.Flow) metadataRepository.getMetaObjectByName(
                EntityType.APPLICATION, notificationAppNamespace, notificationAppName, null,
                token);
        notificationApp.getMetaInfoStatus().setAnonymous(true);
        metadataRepository.updateMetaObject(notificationApp, token);
	}
	
	public void stopNotificationApp(AuthToken token) throws MetaDataRepositoryException{
		useNotificationNamespace(token);
		qv.CreateStopFlowStatement(token, notificationAppName, "APPLICATION");
	}

	public void undeployNotificationApp(AuthToken token) throws MetaDataRepositoryException{
		useNotificationNamespace(token);
		qv.CreateUndeployFlowStatement(token, notificationAppName, "APPLICATION");
	}
	
	public void useNotificationNamespace(AuthToken token) throws MetaDataRepositoryException {
		// The namespace is looked up inside Global and created when missing, so the USE statement
		// that follows always has a target.
		MetaInfo.Namespace notificationNamespace = (MetaInfo.Namespace) metadataRepository.getMetaObjectByName(EntityType.NAMESPACE, "Global", notificationAppNamespace, null, token);
		if(notificationNamespace == null){
			qv.CreateNameSpaceStatement(token, notificationAppNamespace, true);
		}
		qv.CreateUseSchemaStmt(token, notificationAppNamespace);
	}
	
	/**
	 * The system's own token always passes. Any other token's user needs a role named admin in
	 * domain Global, compared case-insensitively. For example, Admin in GLOBAL passes, but admin
	 * in any other domain does not.
	 */
	public Boolean isAllowedToModifyNotificationApp(AuthToken token) throws MetaDataRepositoryException{
		if(token.equals(WASecurityManager.get().getTOKEN())){
			return true;
		}
		MetaInfo.User user = WASecurityManager.get().getAuthenticatedUser(token);
		Boolean isAllowed = false;
		for(MetaInfo.Role role : user.getRoles()){
			// The first matching role ends the search, and a user with no roles is denied.
			if(role.name.equalsIgnoreCase("admin") && role.domain.equalsIgnoreCase("Global")){
				isAllowed = true;
				break;
			}
		}
		return isAllowed;
	}
}
