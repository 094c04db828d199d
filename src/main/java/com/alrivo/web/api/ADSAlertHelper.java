/*
 * Maintains the recipient addresses of system alert rules and composes alert e-mail text.
 * addUserEmailToAlerts stores the first user's address in a JVM system property when no alerts
 * exist yet; otherwise it appends the new user's address to each alert through SystemAlertsApi.
 * addSaaSAdminEmailToAlerts does nothing unless that property is set, and then writes it into
 * every enabled rule that is not an app-manager rule. composeSubjectAndEmailBody looks up the
 * saasadmin user's service name, finds a content provider by scanning the classpath, and asks it
 * for a subject and body chosen by the object type in props.
 */
package com.alrivo.web.api;

import com.alrivo.analytics.utilities.tuples.Pair;
import com.alrivo.metaRepository.MDLocalCache;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.alert.api.DtoAlert;
import com.alrivo.runtime.alert.api.SystemAlertsApi;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo.ContactMechanism;
import com.alrivo.runtime.meta.MetaInfo.ContactMechanism.ContactType;
import com.alrivo.runtime.meta.MetaInfo.Source;
import com.alrivo.runtime.meta.MetaInfo.SysAlertRule;
import com.alrivo.runtime.meta.MetaInfo.User;
import com.alrivo.runtime.monitor.SubjectAndBodyForEmailAlert;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.Reflections;

/**
 * 
 * TaldadexCloud specific class.
 * 
 * This class contains convenience functions for system alert e-mails.
 */
@SuppressWarnings("Duplicates")
public class ADSAlertHelper {
    /**
     * Used only by composeSubjectAndEmailBody, to report provider classes that fail or cannot be
     * created.
     */
    private static final Logger logger = LogManager.getLogger(ADSAlertHelper.class);


   /**
     * This method adds the first saas user's email to the system alerts
     * @throws MetaDataRepositoryException
     */
    public void addSaaSAdminEmailToAlerts(AuthToken token) throws MetaDataRepositoryException {
        // The repository returns a general collection, and it is cast to a Set of rules for this
        // entity type.
        Set<SysAlertRule> alertRules = (Set<SysAlertRule>) MetadataRepository.getINSTANCE().getByEntityType(
                EntityType.SYSALERTRULE, token);

        // When the property is absent, no rule is read further or changed.
        final String firstSaasUser = System.getProperty("taldadex.cloud.firstUserEmail");
        if (firstSaasUser != null) {
            for (SysAlertRule alert : alertRules) {
                if (!alert.getEnabled() || (alert.getAlertType() == SysAlertRule.ALERT_TYPE.APPMANAGER)) {
                    continue; // skip disabled and app manager alerts
                }

                // An enabled rule of any other type is turned into an e-mail rule before its
                // recipient is set.
                if (alert.getAlertType() != SysAlertRule.ALERT_TYPE.EMAIL) {
                    alert.setAlertType(SysAlertRule.ALERT_TYPE.EMAIL);
                }
                //now add the saas admin email to the alert
                alert.setToAddress(firstSaasUser);
                // Each rule is saved on its own, so an exception partway through leaves the
                // earlier rules already updated.
                MetadataRepository.getINSTANCE().updateMetaObject(alert, token);
            }
        }
    }

    /**
     * This method adds the new user's email to the existing system alerts
     * @throws MetaDataRepositoryException
     */
    public static void addUserEmailToAlerts(User newUser, AuthToken token) throws MetaDataRepositoryException {
        SystemAlertsApi api = new SystemAlertsApi();
        
        /* if no existing alerts are found, then consider the new user as the first new saas user */
        List<SysAlertRule> alerts = api.getAlerts(token, false);
        
        // An empty list is taken to mean there is no admin yet, so the address is only remembered
        // in the property and no rule is touched.
        if (alerts.isEmpty()) {
            /* then there is only one saas admin, so just consider the user as initial admin user */
            //this is first users email address
            if (newUser.getMainEmail() != null) {
                // A system property is shared by the whole JVM process and is not kept across a
                // restart.
                System.setProperty("taldadex.cloud.firstUserEmail", newUser.getMainEmail());
            }
        } else {
            String newUserEmail = newUser.getMainEmail();

            // One DtoAlert is reused for every rule; only alertType and toAddress are set, and
            // toAddress is overwritten before each alterAlert call.
            DtoAlert dtoAlert = new DtoAlert();
            dtoAlert.alertType = SysAlertRule.ALERT_TYPE.EMAIL.toString();
            
            //now add the new user email to each alert
            for (SysAlertRule alert : alerts) {
                // A null or empty address leaves every alert unchanged.
                if (newUserEmail != null && !newUserEmail.isEmpty()) {
                    // case I: toAddress is not empty
                    if (alert.getToAddress() != null && !alert.getToAddress().isEmpty()) {
                        if (!alert.getToAddress().contains(newUserEmail)) {
                            dtoAlert.toAddress = alert.getToAddress() + "," + newUserEmail;
                            api.alterAlert(alert.name, dtoAlert, token);
                        }
                    } else { // case II: when toAddress is empty
                        dtoAlert.toAddress = newUserEmail;
                        api.alterAlert(alert.name, dtoAlert, token);
                    }
                }
            }
        }
    }
    
    /**
     * Reads three keys from props: objectName (the object type, matched by substring), entityName
     * and alertName. Returns a subject and body pair, or null when no provider produces both.
     */
    public static Pair<String, String> composeSubjectAndEmailBody(Map<String, String> props)
    {
    	String servicename = null;
    	User saasadminuser = null;
		try {
			// The lookup uses the token from the current security manager; a repository failure is
			// rethrown unchecked instead of yielding null.
			saasadminuser = (User) MDLocalCache.getInstance().getMetaObjectByName(EntityType.USER,
					"Global", "saasadmin", null, WASecurityManager.get().getTOKEN());
		} catch (MetaDataRepositoryException e) {
			throw new RuntimeException(e);
		}
		// servicename stays null if the user is missing or has no servicename contact; the first
		// matching contact wins.
		if (saasadminuser != null && saasadminuser.getContactMechanisms() != null) {
			for (ContactMechanism cm : (Iterable<ContactMechanism>) saasadminuser.getContactMechanisms()) {
				if(cm.getType() == ContactType.servicename){
					servicename = cm.getData();
					break;
				}
			}
		}
    	
    	Reflections taldadexReflections = new Reflections("com.taldadex.ads.notification");
        Set<Class<? extends SubjectAndBodyForEmailAlert>> classes = new HashSet<Class<? extends SubjectAndBodyForEmailAlert>>();
        classes.addAll(taldadexReflections.getSubTypesOf(SubjectAndBodyForEmailAlert.class));
        for (Class<? extends SubjectAndBodyForEmailAlert> reflectedClass : classes) {
            try {

                // Only the one provider class name is accepted, compared ignoring case; every
                // other subtype found by the scan is skipped.
                if (!reflectedClass.getName().equalsIgnoreCase("com.taldadex.ads.notification.AlertManagerContentProvider")) {
                    //only the alert manager notification module is handled, so skip other modules
                    continue;
                }
                SubjectAndBodyForEmailAlert reflectedObj = reflectedClass.newInstance();
                if (reflectedObj != null) {
                    String objectType = props.get("objectName");
                	String objectName= props.get("entityName");
                	String alertName= props.get("alertName");
                	String emailSubject = null;
                	String emailBody = null;
                	// Branch order matters: a type containing both "SERVER" and "APPLICATION"
                	// takes this branch. Server alerts pass no object name and skip the
                	// shouldAlertBeSent check.
                	if(objectType.contains("SERVER")){
                		emailSubject = reflectedObj.getSubjectAndBodyForSolutionAlerts(WASecurityManager.get().getTOKEN(), alertName, null, servicename, null).getSubject();
                        emailBody = reflectedObj.getSubjectAndBodyForSolutionAlerts(WASecurityManager.get().getTOKEN(), alertName, null, servicename, null).getBody();
                	}else if(objectType.contains("APPLICATION")){
                		// If the provider declines, subject and body stay null, so this class
                		// yields no result.
                		if (reflectedObj.shouldAlertBeSent(WASecurityManager.get().getTOKEN(), objectName)) {
                            emailSubject = reflectedObj.getSubjectAndBodyForSolutionAlerts(WASecurityManager.get().getTOKEN(), alertName, objectName, servicename, null).getSubject();
                            emailBody = reflectedObj.getSubjectAndBodyForSolutionAlerts(WASecurityManager.get().getTOKEN(), alertName, objectName, servicename, null).getBody();
                            if (emailBody != null) {
                                // Newlines become HTML line breaks only in application and source
                                // bodies; server bodies keep them.
                                emailBody = emailBody.replace("\n", "<br />");
                            }
                		}
                	}else if(objectType.contains("SOURCE")){
                		// entityName is split by Utility into namespace and name. The source's
                		// current application then drives the same send check as the application
                		// branch.
                		String srcName = Utility.splitName(objectName);
                		String srcNsName = Utility.splitDomain(objectName);
                		Source srcObj = (Source) MDLocalCache.getInstance().getMetaObjectByName(EntityType.SOURCE,
                				srcNsName, srcName, null, WASecurityManager.get().getTOKEN());
                		if(srcObj!=null){
                			String appName = srcObj.getCurrentApp().getFullName();
                    		if (reflectedObj.shouldAlertBeSent(WASecurityManager.get().getTOKEN(), appName)) {
                                emailSubject = reflectedObj.getSubjectAndBodyForSolutionAlerts(WASecurityManager.get().getTOKEN(), alertName, appName, servicename, null).getSubject();
                                emailBody = reflectedObj.getSubjectAndBodyForSolutionAlerts(WASecurityManager.get().getTOKEN(), alertName, appName, servicename, null).getBody();
                                if (emailBody != null) {
                                    emailBody = emailBody.replace("\n", "<br />");
                                }
                    		}
                		}
                	}
                	// Both parts must be present; otherwise the loop moves on to the next class.
                	if (emailSubject != null && emailBody != null) {
                		return new Pair<String, String>(emailSubject, emailBody);
                	}
                } else {
                	 logger.error("Reflection is not working as expected for : "+reflectedClass.getName());
                }
            } catch (Exception e) {
            	// Any exception from one provider, including lookup errors, is logged and the loop
            	// continues.
            	logger.error("Taldadex extension module "+reflectedClass.getName()+" cannot be called",e);
            }
        }

    	// Reached when no matching provider was found or none returned both a subject and a body.
    	return null;
    	
    }
}
