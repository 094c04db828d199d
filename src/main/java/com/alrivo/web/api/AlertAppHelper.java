/*
 * Manages the alerting application kept in the "System$Alerts" namespace and sends test messages
 * over email, Slack and Microsoft Teams. Entry points look up metadata objects by name through
 * MetadataFetcherForUI to decide what state the app and its senders are in. Statements for
 * namespaces, property variables, deploy, start, stop, undeploy and drop go through the
 * QueryValidator. Settings live as property variables in that namespace: the load*FromEnv methods
 * create missing ones from environment variables, the updateConfigAndReRun* methods overwrite them
 * and then restart the app through createAndRunAlertApp, and the get*Config methods read them back
 * with decryption. A static flag shared by all instances is raised whenever the app is started
 * here.
 */
package com.alrivo.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.exception.Warning;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.SecurityInfo;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.QueryValidator;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo.Flow;
import com.alrivo.runtime.meta.MetaInfo.Namespace;
import com.alrivo.runtime.meta.MetaInfo.PropertyVariable;
import com.alrivo.runtime.meta.MetaInfo.Role;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.runtime.meta.MetaInfo.Target;
import com.alrivo.runtime.meta.MetaInfo.User;
import com.alrivo.security.PasswordHelper;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;

/**
 * Every statement goes through the QueryValidator given at construction. Many statements name the
 * app only as "AlertingApp", without a namespace, so each method first switches the schema with
 * useAlertNamespace or CreateUseSchemaStmt; otherwise the statement would act on whatever schema
 * was current.
 */
public class AlertAppHelper {

    
	private static final Logger logger = LogManager.getLogger(AlertAppHelper.class);

	/**
	 * Singleton repository, used only to persist changes made directly on the fetched Flow object:
	 * the encryption flag and the anonymous status.
	 */
	private MetadataRepository metadataRepository = MetadataRepository.getINSTANCE();
	/**
	 * Shared by all instances. In this class it is only assigned, to true, by runAlertApp; neither
	 * cleanup method sets it back to false.
	 */
	public static Boolean isAlertAppRunning = false;
	private QueryValidator qv;
	
	/**
	 * Results of the three status checks. The email check returns RUNNING to mean fully
	 * configured, while the Slack and Teams checks use their own *_CONFIGURED values; NOT_EXISTING
	 * and INVALID are shared by all three.
	 */
	private enum AlertAppState {
        RUNNING,
        NOT_EXISTING,
        NOT_RUNNING,
        INVALID,
        EMAIL_NOT_CONFIGURED, 
        SLACK_NOT_CONFIGURED, 
        SLACK_CONFIGURED, 
        TEAMS_NOT_CONFIGURED, 
        TEAMS_CONFIGURED
    }

    
    public AlertAppHelper(QueryValidator qv) {
		this.qv = qv;
	}

	/**
	 * Looks the namespace up under "Global" and creates it only when the lookup returns null, so
	 * repeated calls create it once. It then switches the schema to it, and the statements that
	 * follow resolve unqualified names there.
	 */
	public void 
    useAlertNamespace(AuthToken token) throws MetaDataRepositoryException {
        Namespace alertNamespace = (Namespace) MetadataFetcherForUI.getMetaObjectByName(EntityType.NAMESPACE, "Global",
                "System$Alerts", null, token);

        if (alertNamespace == null)
            qv.CreateNameSpaceStatement(token, "System$Alerts", true);

        qv.CreateUseSchemaStmt(token, "System$Alerts");
    }

    
    /**
     * The admin check runs before the lookup, so a non-admin gets a SecurityException rather than
     * a true or false answer. The result is true when an application named "AlertingApp" is found
     * in "System$Alerts".
     */
    public 
    Boolean hasAlertAppBeenCreated (AuthToken token) throws MetaDataRepositoryException , com.alrivo.exception.SecurityException {
        if (!isAllowedToModifyAlertApp(token)) {
			throw new com.alrivo.exception.SecurityException (
				"Only admins are allowed to create Alerts. Please contact your system administrator to set up Acme Alerts");
		}

        Flow alertApp = (Flow) MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "System$Alerts",
                "AlertingApp", null, token);
        return alertApp != null;
    }

    
    /**
     * The system token passes without any user lookup. Any other token needs a role named "admin"
     * in the "Global" domain, both compared ignoring case. For example, a role "Admin" in domain
     * "global" passes, while "admin" in domain "Sales" does not. The loop stops at the first
     * match.
     */
    public Boolean isAllowedToModifyAlertApp(AuthToken token) throws MetaDataRepositoryException {
		if (token.equals(WASecurityManager.get().getTOKEN())) return true;
		User user = WASecurityManager.get().getAuthenticatedUser(token);
		Boolean isAllowed = false;

		for (Role role : user.getRoles()) {
			if (role.name.equalsIgnoreCase("admin") && role.domain.equalsIgnoreCase("Global")) {
				isAllowed = true;
				break;
			}
		}
		
		return isAllowed;
	}
	
	/**
	 * The checks run in a fixed order and return on the first failure: a missing app gives
	 * NOT_EXISTING, a missing SlackAlertSender target gives INVALID, and a missing or empty
	 * SLACKAUTHTOKEN gives SLACK_NOT_CONFIGURED. Unlike the email check, there is no admin check
	 * and no running check.
	 */
	public AlertAppState getSlackConfigStatus (AuthToken token) throws MetaDataRepositoryException{
		Flow alertApp = (Flow) MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "System$Alerts",
				"AlertingApp", null, token);
		if (alertApp == null) {
			return AlertAppState.NOT_EXISTING;
		}
		
		Target slackAlertSender = (Target) MetadataFetcherForUI.getMetaObjectByName(EntityType.TARGET,
					"System$Alerts", "SlackAlertSender", null, token);

		if (slackAlertSender == null) {
			return AlertAppState.INVALID;
		}
		
		PropertyVariable var = (PropertyVariable) MetadataFetcherForUI.getMetaObjectByName(EntityType.PROPERTYVARIABLE,
				"System$Alerts", "SLACKAUTHTOKEN", null, token);
		if (var == null) {
			return AlertAppState.SLACK_NOT_CONFIGURED;
		}
		Map<String,Object> propertyVarProperties = var.getProperties();
		// Only null or exactly "" count as unset, so a value of whitespace is reported as
		// configured.
		if (propertyVarProperties.get("SLACKAUTHTOKEN") == null ||
			propertyVarProperties.get("SLACKAUTHTOKEN").equals("")) {
			return AlertAppState.SLACK_NOT_CONFIGURED;
		}

		return AlertAppState.SLACK_CONFIGURED;
	}
    
    
    /**
     * Same admin gate as hasAlertAppBeenCreated. Beyond the app's existence, this check also
     * requires the app's flowStatus to equal RUNNING. It then needs a non-empty smtpUrl on the
     * InstantEmailSender target and a non-empty SMTP_URL property variable, checked in that order.
     */
    public AlertAppState getEmailConfigStatus (AuthToken token) throws MetaDataRepositoryException , com.alrivo.exception.SecurityException {
        if (!isAllowedToModifyAlertApp(token)) {
			throw new com.alrivo.exception.SecurityException (
				"Only admins are allowed to create Alerts. Please contact your system administrator to set up Acme Alerts");
		}
		Flow alertApp = (Flow) MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "System$Alerts",
				"AlertingApp", null, token);
		if (alertApp == null) {
			return AlertAppState.NOT_EXISTING;
		}
		if (!alertApp.flowStatus.equals(Status.RUNNING))
			return AlertAppState.NOT_RUNNING;

        Target emailTarget = (Target) MetadataFetcherForUI.getMetaObjectByName(EntityType.TARGET,
                "System$Alerts", "InstantEmailSender", null, token);

        if (emailTarget == null)
            return AlertAppState.INVALID;

        Map<String, Object> props = emailTarget.getProperties();
        // String.valueOf lets a value that is not a String be tested for emptiness without a cast.
        if (props.get("smtpUrl") == null || String.valueOf(props.get("smtpUrl")).isEmpty())
            return AlertAppState.EMAIL_NOT_CONFIGURED;

        PropertyVariable var = (PropertyVariable) MetadataFetcherForUI.getMetaObjectByName(EntityType.PROPERTYVARIABLE,
                "System$Alerts", "SMTP_URL", null, token);

        if (var == null)
            return AlertAppState.EMAIL_NOT_CONFIGURED;

        Map<String, Object> propertyVarProperties = var.getProperties();

        if (propertyVarProperties.get("SMTP_URL") == null
                || String.valueOf(propertyVarProperties.get("SMTP_URL")).isEmpty())
            return AlertAppState.EMAIL_NOT_CONFIGURED;

        return AlertAppState.RUNNING;
    }

    
    /**
     * Needs the app, the TeamsAlertSender target and all three Teams property variables. Each
     * variable must be non-null and not exactly "", otherwise the result is TEAMS_NOT_CONFIGURED.
     * There is no admin or running check.
     */
    public AlertAppState getTeamsConfigStatus(AuthToken token) throws MetaDataRepositoryException {
		Flow alertApp = (Flow) MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "System$Alerts",
			"AlertingApp", null, token);
		if (alertApp == null) {
			return AlertAppState.NOT_EXISTING;
		}
		Target teamsAlertSender = (Target) MetadataFetcherForUI.getMetaObjectByName(EntityType.TARGET,
			"System$Alerts", "TeamsAlertSender", null, token);
		if (teamsAlertSender == null) {
			return AlertAppState.INVALID;
		}
		PropertyVariable teamsClientID = (PropertyVariable) MetadataFetcherForUI.getMetaObjectByName(EntityType.PROPERTYVARIABLE,
				"System$Alerts", "TEAMSCLIENTID", null, token);
		PropertyVariable teamsClientSec = (PropertyVariable) MetadataFetcherForUI.getMetaObjectByName(EntityType.PROPERTYVARIABLE,
				"System$Alerts", "TEAMSCLIENTSECRET", null, token);
		PropertyVariable teamsRefToken = (PropertyVariable) MetadataFetcherForUI.getMetaObjectByName(EntityType.PROPERTYVARIABLE,
				"System$Alerts", "TEAMSREFTOKEN", null, token);
		// All three variables are fetched before any is inspected, so one missing variable is
		// enough to report TEAMS_NOT_CONFIGURED.
		if (teamsClientID == null || teamsClientSec == null || teamsRefToken == null) {
			return AlertAppState.TEAMS_NOT_CONFIGURED;
		}
		Map<String,Object> propertyVarProperties = teamsClientID.getProperties();
		if (propertyVarProperties.get("TEAMSCLIENTID") == null ||
			propertyVarProperties.get("TEAMSCLIENTID").equals("")) {
			return AlertAppState.TEAMS_NOT_CONFIGURED;
		}
		propertyVarProperties = teamsClientSec.getProperties();
		if (propertyVarProperties.get("TEAMSCLIENTSECRET") == null ||
			propertyVarProperties.get("TEAMSCLIENTSECRET").equals("")) {
			return AlertAppState.TEAMS_NOT_CONFIGURED;
		}
		propertyVarProperties = teamsRefToken.getProperties();
		if (propertyVarProperties.get("TEAMSREFTOKEN") == null ||
			propertyVarProperties.get("TEAMSREFTOKEN").equals("")) {
			return AlertAppState.TEAMS_NOT_CONFIGURED;
		}
		return AlertAppState.TEAMS_CONFIGURED;
	}
	
	/**
	 * Creates only the SMTP variables that do not exist yet; existing ones keep their values. The
	 * type of each default decides how the environment value is read. SMTP_AUTH and SMTP_START_TLS
	 * are parsed as booleans, while SMTP_PORT has a String default and so stays text.
	 */
	public void loadSMTPConfigFromENV (AuthToken token) throws MetaDataRepositoryException {
		if (!isAllowedToModifyAlertApp(token)) {
			throw new com.alrivo.exception.SecurityException("Only administrators can modify the Alert App");
		}

		setPropertyVariableFromEnvironment(token, "SMTP_URL", "");
		setPropertyVariableFromEnvironment(token, "SMTP_PORT", "");
		setPropertyVariableFromEnvironment(token, "SMTP_AUTH", false);
		setPropertyVariableFromEnvironment(token, "SMTP_USER", "");
		setPropertyVariableFromEnvironment(token, "SMTP_PASSWORD", "");
		setPropertyVariableFromEnvironment(token, "SMTP_FROM", "");
		setPropertyVariableFromEnvironment(token, "SMTP_START_TLS", false);
	}
	
	/**
	 * Creates SLACKAUTHTOKEN from the environment variable of the same name when it does not exist
	 * yet. The default is "" when the environment variable is unset.
	 */
	public void loadSlackInfofromEnv(AuthToken token) throws MetaDataRepositoryException {
		if (!isAllowedToModifyAlertApp(token)) {
			throw new com.alrivo.exception.SecurityException("Only administrators can modify the Alert App");
		}
		setPropertyVariableFromEnvironment(token, "SLACKAUTHTOKEN", "");
	}
	
	/**
	 * Same pattern as loadSlackInfofromEnv for the three Teams variables, each defaulting to "".
	 */
	public void loadTeamsInfofromEnv(AuthToken token) throws MetaDataRepositoryException {
		if (!isAllowedToModifyAlertApp(token)) {
			throw new com.alrivo.exception.SecurityException("Only administrators can modify the Alert App");
		}
		setPropertyVariableFromEnvironment(token, "TEAMSCLIENTID", "");
		setPropertyVariableFromEnvironment(token, "TEAMSCLIENTSECRET", "");
		setPropertyVariableFromEnvironment(token, "TEAMSREFTOKEN", "");
	}
	
	/**
	 * Brings the app to a running state from whatever state it is in. With no app, it creates,
	 * deploys and runs it. With an existing app, it first recompiles it if it is invalid, then
	 * acts on its live status. For example, status DEPLOYED with an unchanged encryption flag only
	 * runs it. Status RUNNING with an unchanged flag does nothing.
	 */
	public void createAndRunAlertApp(AuthToken token) throws MetaDataRepositoryException {
		if (!isAllowedToModifyAlertApp(token)) {
			throw new com.alrivo.exception.SecurityException("Only administrators can modify the Alert App");
		}

		Flow alertApp = (Flow) MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "System$Alerts",
				"AlertingApp", null, token);
		Context context = new Context(token);
		if (alertApp != null) {
			logger.info("Alerting App Exists, Checking whether it is valid or not");
			// Before the recompile, a changed encryption flag is applied and saved to the
			// repository.
			if (!alertApp.getMetaInfoStatus().isValid()) {
				logger.info("Alerting App is not valid, recompiling Alerting App");
				
				if (alertApp.isEncryptionFlagChanged()) {
					alertApp.alterEncryptionFlag();
					metadataRepository.updateMetaObject(alertApp, token);
				}
				context.alterAppOrFlow(EntityType.APPLICATION, Utility.convertToFullName("System$Alerts", "AlertingApp"),
						true);
				logger.info("Alerting App was not running.. running now");
			}
			// bring the app to running from its Created, Deployed or Running state
			Status alertAppStatus = FlowUtil.getCurrentStatus(alertApp.getUuid()).getStatus();
			// The status comes from FlowUtil's current status for the app's UUID, not from the
			// fetched object's flowStatus field.
			if (Status.areEquivalent(alertAppStatus, Status.CREATED)) {
				if (alertApp.isEncryptionFlagChanged()) {
					alertApp.alterEncryptionFlag();
					metadataRepository.updateMetaObject(alertApp, token);
				}
				deployAlertApp(token);
				runAlertApp(token);
			} else if (Status.areEquivalent(alertAppStatus, Status.DEPLOYED)) {

				// An already deployed app is undeployed and deployed again only when its
				// encryption flag changed; in every case it is then started.
				if (alertApp.isEncryptionFlagChanged()) {
					alertApp.alterEncryptionFlag();
					metadataRepository.updateMetaObject(alertApp, token);
					qv.CreateUndeployFlowStatement(token, "AlertingApp", "APPLICATION");
					deployAlertApp(token);
				}
				runAlertApp(token);
			}

			else if (Status.areEquivalent(alertAppStatus, Status.RUNNING)) {
				// A running app is left untouched unless its encryption flag changed. In that case
				// it goes through stop, undeploy, deploy and run so the new flag takes effect.
				if (alertApp.isEncryptionFlagChanged()) {
					alertApp.alterEncryptionFlag();
					metadataRepository.updateMetaObject(alertApp, token);
					qv.CreateStopFlowStatement(token, "AlertingApp", "APPLICATION");
					qv.CreateUndeployFlowStatement(token, "AlertingApp", "APPLICATION");
					deployAlertApp(token);
					runAlertApp(token);
				}
			}


		} else {
			// A new app is compiled from the template and then taken through deploy and start.
			createAlertApp(token);
			deployAlertApp(token);
			runAlertApp(token);

		}

	}

	/**
	 * Maps form keys to property variables, for example smtpUrl to SMTP_URL and fromAddress to
	 * SMTP_FROM. A key missing from the map writes a null value.
	 */
	public void updateConfigAndReRunApp(AuthToken token, Map<String, Object> properties)
			throws MetaDataRepositoryException {

		// use System$Alerts
		qv.CreateUseSchemaStmt(token, "System$Alerts");

		setPropertyVariable(token, "SMTP_URL", properties.get("smtpUrl"));
		setPropertyVariable(token, "SMTP_PORT", properties.get("smtpPort"));
		setPropertyVariable(token, "SMTP_USER", properties.get("smtpUser"));
		// SMTP_AUTH is derived rather than taken from the form. It is true only when smtpUser is
		// present and non-empty, so smtpUser "" gives false. A present smtpUser must be a String,
		// because it is cast.
		Boolean smtp_auth = (properties.get("smtpUser") != null) && !((String) properties.get("smtpUser")).isEmpty();
		setPropertyVariable(token, "SMTP_AUTH", smtp_auth);
		setPropertyVariable(token, "SMTP_PASSWORD", properties.get("smtpPassword"));
		setPropertyVariable(token, "SMTP_FROM", properties.get("fromAddress"));
		setPropertyVariable(token, "SMTP_START_TLS", properties.get("starttls_enable"));

		// createAndRunAlertApp leaves a running app alone unless its encryption flag changed. The
		// app is therefore stopped and undeployed here so that it is deployed and started again
		// with the new values.
		qv.CreateStopFlowStatement(token, "AlertingApp", "APPLICATION");
		qv.CreateUndeployFlowStatement(token, "AlertingApp", "APPLICATION");

		// creates or re-runs the app as needed
		createAndRunAlertApp(token);
	}

	/**
	 * Same sequence as updateConfigAndReRunApp, but only the Slack token is written, taken from
	 * the slackAuthToken key.
	 */
	public void updateConfigAndReRunSlackApp(AuthToken token, Map<String, Object> properties)
			throws MetaDataRepositoryException {

		// use System$Alerts
		qv.CreateUseSchemaStmt(token, "System$Alerts");

		// update the token
		setPropertyVariable(token,"SLACKAUTHTOKEN",properties.get("slackAuthToken"));
		
		
		qv.CreateStopFlowStatement(token, "AlertingApp", "APPLICATION");
		qv.CreateUndeployFlowStatement(token, "AlertingApp", "APPLICATION");

		createAndRunAlertApp(token);
	}

	public void updateConfigAndReRunTeamsApp(AuthToken token, Map<String, Object> properties)
			throws MetaDataRepositoryException {
		// use System$Alerts
		qv.CreateUseSchemaStmt(token, "System$Alerts");

		// update the Teams set of fields
		setPropertyVariable(token, "TEAMSCLIENTID", properties.get("teamsClientId"));
		// Form keys and variable names differ, for example teamsClientSec is stored as
		// TEAMSCLIENTSECRET.
		setPropertyVariable(token, "TEAMSCLIENTSECRET", properties.get("teamsClientSec"));
		setPropertyVariable(token, "TEAMSREFTOKEN", properties.get("teamsRefToken"));

		qv.CreateStopFlowStatement(token, "AlertingApp", "APPLICATION");
		qv.CreateUndeployFlowStatement(token, "AlertingApp", "APPLICATION");

		createAndRunAlertApp(token);
	}

	/**
	 * Removes the app from "System$Alerts" if it exists. In either case it then removes an
	 * "AlertingApp" left in the Global namespace.
	 */
	public void doAlertAppCleanup(AuthToken token) throws MetaDataRepositoryException {

		if (!isAllowedToModifyAlertApp(token)) {
			throw new com.alrivo.exception.SecurityException("Only administrators can modify the Alert App");
		}

		Flow alertApp = (Flow) MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "System$Alerts",
				"AlertingApp", null, token);
		Namespace alertNamespace = (Namespace) MetadataFetcherForUI.getMetaObjectByName(EntityType.NAMESPACE, "Global",
				"System$Alerts", null, token);

		if (alertApp != null) {
			qv.CreateUseSchemaStmt(token, "System$Alerts");
			
			// Stop and undeploy are each wrapped on their own, so a Warning from an app that is
			// already stopped or undeployed does not prevent the drop.
			try {
				qv.CreateStopFlowStatement(token, "AlertingApp", "APPLICATION");
			} catch(Warning e) {
				logger.warn("Already past state, ignore ", e);
			}
			
			try {
				qv.CreateUndeployFlowStatement(token, "AlertingApp", "APPLICATION");
			} catch(Warning e) {
				logger.warn("Already past state, ignore ", e);
			}
			
			try {
				// A failed drop is logged and not rethrown, so the Global cleanup below still
				// runs.
				qv.DropStatement(token, "APPLICATION", "AlertingApp", true, true);
            } catch(MetaDataRepositoryException e) {
                logger.error("Failed to drop Legacy App", e);
            }
		}

		cleanupLegacyAlertApp(token);
	}

	// cleans up the alert app placed in the Global Namespace
	private void cleanupLegacyAlertApp (AuthToken token) throws MetaDataRepositoryException {

		// use Global
		qv.CreateUseSchemaStmt(token, "Global");

		// The lookup is in "Global", and the schema was switched to "Global" first, so the
		// unqualified stop, undeploy and drop below act on that copy and not on the one in
		// "System$Alerts".
		Flow alertApp = (Flow) MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "Global",
				"AlertingApp", null, token);

		if (alertApp != null) { // if App Exists
				
			try {
				qv.CreateStopFlowStatement(token, "AlertingApp", "APPLICATION");
			} catch(Warning e) {
				logger.warn("Already past state, ignore ", e);
			}
			
			try {
				qv.CreateUndeployFlowStatement(token, "AlertingApp", "APPLICATION");
			} catch(Warning e) {
				logger.warn("Already past state, ignore ", e);
			}
			
			try {
				qv.DropStatement(token, "APPLICATION", "AlertingApp", true, true);
            } catch(MetaDataRepositoryException e) {
                logger.error("Failed to drop Legacy App", e);
            }
		} else {
			logger.info("Alerting App Does not exist.. Not doing anything now.");
		}
		return;
	}

	/**
	 * Creates the variable only when no variable of that name exists in "System$Alerts". The value
	 * comes from the environment variable with the same name, or defaultValue when that is unset.
	 * A Boolean default means the environment text is parsed: "TRUE" gives true, and "yes" gives
	 * false. An Integer default would let a NumberFormatException escape, since only repository
	 * errors are caught.
	 */
	private void setPropertyVariableFromEnvironment(AuthToken token, String name, Object defaultValue) {
		try {
			PropertyVariable var = (PropertyVariable) MetadataFetcherForUI.getMetaObjectByName(
					EntityType.PROPERTYVARIABLE, "System$Alerts", name, null, token);

			if (var == null) /* doesnt exist already */ {
				useAlertNamespace(token);
				qv.setUpdateMode(true);
				
				if (defaultValue instanceof Boolean)
					qv.CreatePropertyVariable(token, name, true,
							((System.getenv(name) == null) ? defaultValue : Boolean.valueOf(Boolean.parseBoolean(System.getenv(name)))));
				else if (defaultValue instanceof Integer) {
					qv.CreatePropertyVariable(token, name, true,
							((System.getenv(name) == null) ? defaultValue : Integer.valueOf(Integer.parseInt(System.getenv(name)))));
				} else
					qv.CreatePropertyVariable(token, name, true, ((System.getenv(name) == null) ? defaultValue : System.getenv(name)));
					
					
			}
		} catch (MetaDataRepositoryException e) {
			// Repository errors are logged and swallowed, so a caller setting several variables
			// goes on to the next one.
			logger.warn("Error getting property variable", e);
		}
	}
	
	/**
	 * Writes the value whether or not the variable already exists, by switching to the alert
	 * namespace and calling CreatePropertyVariable with update mode on. A null value is passed
	 * through as given.
	 */
	private void setPropertyVariable(AuthToken token, String name, Object value) {
		try {
			PropertyVariable var = (PropertyVariable) MetadataFetcherForUI
					.getMetaObjectByName(EntityType.PROPERTYVARIABLE, "System$Alerts", name, null, token);

				useAlertNamespace(token);
				qv.setUpdateMode(true);
				qv.CreatePropertyVariable(token, name, true, value);

		} catch (MetaDataRepositoryException e) {
			// As in setPropertyVariableFromEnvironment, failures are only logged, so callers go on
			// to restart the app with whatever values were stored.
			logger.warn("Error getting property variable", e);
		}
	}
	
	/**
	 * Reads the app definition from the classpath resource "alertApp.template.tql" as UTF-8 and
	 * compiles it inside "System$Alerts". Read or compile failures are only logged, so the deploy
	 * and run that follow in createAndRunAlertApp still execute. Guava's getResource throws
	 * IllegalArgumentException before the try if the resource is absent.
	 */
	private void createAlertApp(AuthToken token) {
		URL url = Resources.getResource("alertApp.template.tql");
		try {
			useAlertNamespace(token);
			String templateString = Resources.toString(url, Charsets.UTF_8);
			qv.compileText(token, templateString, null);
		} catch (IOException | MetaDataRepositoryException e) {
			logger.warn("Template could not be loaded..", e);
		}
	}
	
	/**
	 * Deploys "AlertingApp" as an application to the "default" group with the "any" strategy.
	 */
	private void deployAlertApp (AuthToken token)throws MetaDataRepositoryException
	{
		useAlertNamespace(token);

		HashMap<String, String> deploymentData = new HashMap<String, String>();
		deploymentData.put("flow", "AlertingApp");
		deploymentData.put("group", "default");
		deploymentData.put("strategy", "any");

		qv.CreateDeployFlowStatement(token, "APPLICATION", deploymentData, null);

	}
	
	/**
	 * Starts the app, then fetches it again to mark its status anonymous and save it. Finally it
	 * raises the shared running flag. The flag is set only if start and save both return without
	 * an exception.
	 */
	private void runAlertApp(AuthToken token) throws MetaDataRepositoryException
	{
		useAlertNamespace(token);
		qv.CreateStartFlowStatement(token, "AlertingApp", "APPLICATION");

		Flow alertApp = (Flow) MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "System$Alerts",
                "AlertingApp", null, token);
        alertApp.getMetaInfoStatus().setAnonymous(true);
		metadataRepository.updateMetaObject(alertApp, token);
		isAlertAppRunning = true;
	}

	/**
	 * Builds a JavaMail session from the given settings and sends one HTML test message to a
	 * single recipient. starttls_enable and smtp_auth are unboxed, so null for either throws a
	 * NullPointerException.
	 */
	public void sendTestEmail(String smtpUrl, String smtpPort, Boolean starttls_enable, Boolean smtp_auth,
			String smtpUser, String smtpPassword, String fromAddress, String to)
			throws AddressException, MessagingException, IOException {
		
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpUrl);
		props.put("mail.smtp.port", smtpPort);
		// Values go into Properties as strings, for example Boolean true becomes "true".
		props.put("mail.smtp.starttls.enable", String.valueOf(starttls_enable));
		props.put("mail.transport.protocol", "smtp");

		// Port 465 means TLS from the first byte, so the SSL socket factory is set. Other ports
		// connect in plain text and may upgrade with STARTTLS.
		if ("465".equalsIgnoreCase(smtpPort)) {
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		}
		
		if(starttls_enable) {
			try {
				// Takes every protocol the default SSLContext supports except TLSv1.1, joined by
				// spaces. For example, TLSv1.3, TLSv1.2 and TLSv1.1 become "TLSv1.3 TLSv1.2". If
				// the default context is unavailable, the error is logged and the send goes on
				// without this setting.
				List<String> supportedAlgorithms = new ArrayList<>(Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols()));
				supportedAlgorithms.remove("TLSv1.1");
				props.put("mail.smtp.ssl.protocols", String.join(" ", supportedAlgorithms));
			} catch (NoSuchAlgorithmException e) {
				logger.error("[SysAlerts] Unable to start tls due to NoSuchAlgorithmException", e);
			}
		}
		
		Session session;
		// With authentication on, the session gets an Authenticator that returns the given user
		// and password when the server asks for them. Otherwise no credentials are supplied.
		if (smtp_auth) {
			props.put("mail.smtp.auth", String.valueOf(smtp_auth));
			session = Session.getInstance(props, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(smtpUser, smtpPassword);
				}
			});
		} else {
			session = Session.getInstance(props);
		}

		Message message = new MimeMessage(session);

		try {
			message.setFrom(new InternetAddress(fromAddress));
		} catch (javax.mail.internet.AddressException e) {
			// Malformed addresses are rethrown with a message that says which field was wrong,
			// From or To.
			throw new AddressException("\"From\" address not specified or malformed.");
		}
		
		try {
			InternetAddress[] toEmailList = new InternetAddress[] { new InternetAddress(to) };
			message.setRecipients(Message.RecipientType.TO, toEmailList);
		} catch (AddressException e) {
			throw new AddressException("\"To\" address not specified or malformed.");
		}
		
		message.setSubject("Acme Test Email");

		// The body is the "alert.template.twig" classpath resource rendered with JTwig, filling
		// ALERT_NAME and ALERT_BODY with fixed test text.
		URL url = Resources.getResource("alert.template.twig");
		String templateString = Resources.toString(url, Charsets.UTF_8);
		JtwigTemplate template = JtwigTemplate.inlineTemplate(templateString);
		JtwigModel model = JtwigModel.newModel();
		model.with("ALERT_BODY", "This is a test system alert. ");
		model.with("ALERT_NAME", "Test Alert");
		String body = template.render(model);
     
        message.setContent(body, "text/html; charset=utf-8");

		// An authentication failure is logged and rethrown with the same message. Other messaging
		// errors propagate unchanged.
		try {
			Transport.send(message);
		} catch (AuthenticationFailedException e) {
			logger.error(e.getMessage());
			throw new AuthenticationFailedException(e.getMessage());
		}
	}
	
	/**
	 * Posts a fixed text to the Slack chat.postMessage endpoint. The base URL can be overridden by
	 * a system property. Channel and text go in the query string, and the token in a Bearer
	 * header. It never throws: it returns either the success text or an error text. For example,
	 * {"ok":false,"error":"channel_not_found"} gives "The channel name was not found!".
	 */
	public String sendTestSlack(String slackToken, String channelName) {
		CloseableHttpClient httpClient = HttpClients.createDefault();
		ObjectMapper objectMapper = new ObjectMapper();
		String result = "Message Sent Successfully!";

		try {
			URIBuilder builder = new URIBuilder(System.getProperty("taldadex.cluster.alerts.slackUrl", "https://slack.com") + "/api/chat.postMessage");
			builder.addParameter("channel", channelName);
			builder.addParameter("text", "This is a test message from Acme.");
			HttpPost postRequest = new HttpPost(builder.build());
			postRequest.addHeader("Authorization", "Bearer " + slackToken);
			HttpResponse response = httpClient.execute(postRequest);
			String jsonResponse = EntityUtils.toString(response.getEntity());
			JsonNode responseJSON = objectMapper.readTree(jsonResponse);

			// Only a reply that checkErrorResponse accepts as an error changes the result. Any
			// other parseable reply keeps the success text.
			if (responseJSON != null && checkErrorResponse(responseJSON)) {
				if (responseJSON.get("error").asText().equalsIgnoreCase("invalid_auth") ||
					responseJSON.get("error").asText().equalsIgnoreCase("token_expired")) {
					result = "Slack authentication token is invalid!";
				} else if (responseJSON.get("error").asText().equalsIgnoreCase("missing_scope")) {
					result = "There was an error processing your request.";
				} else if (responseJSON.get("error").asText().equalsIgnoreCase("channel_not_found")) {
					result = "The channel name was not found!";
				} else {
					result = "TEST CONNECTION FAILED";
				}
			}

			httpClient.close();
		} catch (Exception e) {
			// Any exception, whether a network error, a bad URI or unparseable JSON, ends in the
			// generic failure text.
			result = "TEST CONNECTION FAILED";
		}

		return result;
	}

	/**
	 * True only when "ok" is present with text "false" (ignoring case) and "error" is present. For
	 * example, {"ok":false} without an error field returns false.
	 */
	private static Boolean checkErrorResponse(JsonNode responseJSON) {
		Boolean isErrorResp = false;
		if (responseJSON.has("ok") && responseJSON.get("ok").asText().equalsIgnoreCase("false")
				&& responseJSON.has("error"))
			isErrorResp = true;
		return isErrorResp;
	}
	
	/**
	 * Two requests are made. First, the refresh token is exchanged for an access token at the
	 * OAuth token endpoint. That token is then used to post a test message to the channel through
	 * the Graph API. Both base URLs can be overridden by system properties. On success it returns
	 * "Success"; on any failure it throws an Exception whose message is the failure text.
	 */
	public String sendTestToTeams(String clientID, String clientSecret, String refreshToken, String channelURL)
			throws Exception {
		CloseableHttpClient httpClient = HttpClients.createDefault();
		ObjectMapper objectMapper = new ObjectMapper();

		HttpUriRequest request;
		
		String result = "Success";

		try {
			URIBuilder builder = new URIBuilder(System.getProperty("taldadex.cluster.alerts.teamsLoginUrl", "https://login.microsoftonline.com")
					+ "/organizations/oauth2/v2.0/token");
			request = new HttpPost(builder.toString());

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("client_id", clientID));
			paramList.add(new BasicNameValuePair("client_secret", clientSecret));
			paramList.add(new BasicNameValuePair("refresh_token", refreshToken));
			// Form fields for an OAuth refresh_token grant, asking for the channelmessage.send
			// scope.
			paramList.add(new BasicNameValuePair("scope", "channelmessage.send"));
			paramList.add(new BasicNameValuePair("grant_type", "refresh_token"));

			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(paramList, "utf-8");
			formEntity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
			((HttpPost) request).setEntity(formEntity);

			HttpResponse response = httpClient.execute(request);
			String jsonResponse = EntityUtils.toString(response.getEntity());
			JsonNode responseJSON = objectMapper.readTree(jsonResponse);

			// An "error" field in the token reply means no access token was issued, so the method
			// stops here by throwing.
			if (responseJSON == null || responseJSON.has("error")) {
				String errorCode = responseJSON == null || !responseJSON.has("error") ? null
						: responseJSON.get("error").asText();
				if (errorCode != null && !errorCode.trim().isEmpty()
						&& (errorCode.equalsIgnoreCase("invalid_client") || errorCode.equalsIgnoreCase("invalid_grant")))
					result = "Teams Connection properties are invalid!";
				else
					result = "Test Connection Failed!";
				httpClient.close();
				throw new Exception(result);
			}
			// The array is filled by setChannelTeamID: index 0 gets the team id and index 1 the
			// channel id.
			String channelInfo[] = new String[2];
			setChannelTeamID(channelURL, channelInfo);

			builder = new URIBuilder(System.getProperty("taldadex.cluster.alerts.teamsGraphUrl", "https://graph.microsoft.com") + "/v1.0/teams/" + channelInfo[0] + "/channels/"
					+ channelInfo[1] + "/messages");
			HttpPost postRequest = new HttpPost(builder.build());
			// The access token from the first reply authorizes the message post.
			postRequest.addHeader("Authorization", "Bearer " + responseJSON.get("access_token").asText());
			postRequest.addHeader("Content-Type", "application/json");
			postRequest.setEntity(new StringEntity("{\"body\": {\"content\": \"This is a test message from Acme.\"}}"));

			response = httpClient.execute(postRequest);
			jsonResponse = EntityUtils.toString(response.getEntity());
			responseJSON = objectMapper.readTree(jsonResponse);

			// A message reply containing an "error" field counts as a failure, whatever its HTTP
			// status.
			if (responseJSON == null || responseJSON.has("error")) {
				result = "Test Connection Failed!";
			}

			httpClient.close();
		} catch (Exception e) {
			// Only the channel-URL message from setChannelTeamID survives as it is. Every other
			// exception message is replaced by the generic failure text.
			result = e.getMessage() != null && e.getMessage().equalsIgnoreCase("Teams Channel URL is invalid!")
					? e.getMessage()
					: "Test Connection Failed!";
		}
		// Any result other than "Success" is thrown, so callers learn of a failure only through
		// the exception message.
		if (!result.equalsIgnoreCase("Success"))
			throw new Exception(result);
		return result;
	}

	/**
	 * Takes the team id from the groupId query parameter and the channel id from the path segment
	 * after "channel". For example, path "/l/channel/c1/General" with query
	 * "groupId=g1&tenantId=t1" gives channelInfo[0]="g1" and channelInfo[1]="c1". A malformed URL,
	 * or a missing or empty id, throws with the message "Teams Channel URL is invalid!".
	 */
	private void setChannelTeamID(String channelURL, String[] channelInfo) throws Exception {
		URL url = null;
		try {
			url = new URL(channelURL);
		} catch(MalformedURLException e) {
			throw new Exception("Teams Channel URL is invalid!");
		}
		
		String[] queryParams = url != null ? url.getQuery().split("&") : null;

		for (String param : queryParams) {
			if (param.startsWith("groupId=")) {
				// "groupId=" with no value yields "", which the check below rejects.
				channelInfo[0] = param.split("=").length > 1 ? param.split("=")[1] : "";
				break;
			}
		}

		if (channelInfo[0] == null || channelInfo[0].trim().isEmpty())
			throw new Exception("Teams Channel URL is invalid!");

		String[] pathParams = url != null ? url.getPath().split("/") : null;

		for (int i = 0; i < pathParams.length; i++) {
			String param = pathParams[i];
			// "channel" is matched ignoring case and must not be the last segment, since the next
			// segment is taken as the id.
			if (param.equalsIgnoreCase("channel") && i < (pathParams.length - 1)) {
				channelInfo[1] = pathParams[i + 1];
				break;
			}
		}

		if (channelInfo[1] == null || channelInfo[1].trim().isEmpty())
			throw new Exception("Teams Channel URL is invalid!");
	}

	
	/**
	 * The token is returned decrypted, or null when it is missing or cannot be decrypted.
	 */
	public Map<String, String> getSlackConfig(AuthToken token) {
		Map<String, String> slackConfig = new HashMap<String, String>();
		slackConfig.put("SLACKAUTHTOKEN", (String) getPropertyVariableText(token, "SLACKAUTHTOKEN"));
		return slackConfig;
	}
	
	public Map<String, String> getTeamsConfig(AuthToken token) {
		Map<String, String> teamsConfig = new HashMap<String, String>();
		teamsConfig.put("TEAMSCLIENTID", (String) getPropertyVariableText(token, "TEAMSCLIENTID"));
		teamsConfig.put("TEAMSCLIENTSECRET", (String) getPropertyVariableText(token, "TEAMSCLIENTSECRET"));
		teamsConfig.put("TEAMSREFTOKEN", (String) getPropertyVariableText(token, "TEAMSREFTOKEN"));
		return teamsConfig;
	}

	/**
	 * Every value except SMTP_START_TLS is decrypted. SMTP_AUTH is added as "true" only when a
	 * user was read back; otherwise the key is absent rather than "false". SMTP_START_TLS is read
	 * raw and passed through String.valueOf, so an unreadable value comes back as the text "null".
	 */
	public Map<String, String> getSMTPConfig(AuthToken token) {
		Map<String, String> smtpConfig = new HashMap<String, String>();
		smtpConfig.put("SMTP_URL", (String) getPropertyVariableText(token, "SMTP_URL"));
		smtpConfig.put("SMTP_PORT", (String) getPropertyVariableText(token, "SMTP_PORT"));
		smtpConfig.put("SMTP_USER", (String) getPropertyVariableText(token, "SMTP_USER"));
		if (smtpConfig.get("SMTP_USER") != null)
			smtpConfig.put("SMTP_AUTH", "true");
		smtpConfig.put("SMTP_PASSWORD", (String) getPropertyVariableText(token, "SMTP_PASSWORD"));
		smtpConfig.put("SMTP_FROM", (String) getPropertyVariableText(token, "SMTP_FROM"));
		smtpConfig.put("SMTP_START_TLS", String.valueOf(getUnencryptedPropertyVariable(token, "SMTP_START_TLS")));
		return smtpConfig;
	}
	
	/**
	 * Returns the stored value without decryption. Any exception, including one caused by a
	 * variable that does not exist, is logged and gives null.
	 */
	private Object getUnencryptedPropertyVariable(AuthToken token, String name) {
		Object encryptedText;
		try {
			PropertyVariable var = (PropertyVariable) MetadataFetcherForUI
					.getMetaObjectByName(EntityType.PROPERTYVARIABLE, "System$Alerts", name, null, token);
			encryptedText = var.getProperties().get(name);
			return encryptedText;
		} catch (Exception e) {
			logger.warn("Failed to extract unencrypted property variable!");
			return null;
		}
	}

	/**
	 * Returns null for a missing variable. Otherwise it decrypts the stored text with the salt
	 * from the security record that shares the variable's UUID. Any failure, such as a missing
	 * value, missing security info or a decryption error, is logged and gives null.
	 */
	private Object getPropertyVariableText(AuthToken token, String name) {
		Object plainText;
		try {
			PropertyVariable var = (PropertyVariable) MetadataFetcherForUI
					.getMetaObjectByName(EntityType.PROPERTYVARIABLE, "System$Alerts", name, null, token);
			if (var == null)
				return null;
			plainText = "";
			SecurityInfo s = MetaDataDBOps.getInstance().getSecurityInfoByUUID(var.getUuid());
			plainText = PasswordHelper.getDecrypted(var.getProperties().get(name).toString(),
					s.getSalt());
			
			if (plainText == null)
				return null;
		} catch (Exception e) {
			logger.warn("Property variable not configured!");
			return null;
		}
		return plainText;
	}
		

}
