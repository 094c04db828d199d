/*
 * Creates, starts and removes the metrics snapshot application in the System$RollupMonMetrics
 * namespace. Its statement text is rendered once, at construction, from a classpath template and
 * later compiled through the QueryValidator. createAndRunMonMetricsSnapshotApp and
 * doMonMetricsSnapshotAppCleanup are the entry points, and both refuse anyone but the system token
 * or a Global admin. Each step switches the current schema first, because the validator calls name
 * the app without its namespace.
 */
package com.alrivo.runtime.monitor;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.exception.Warning;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.QueryValidator;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;

public class MonMetricsSnapshotAppHelper {
    private static final Logger logger = LogManager.getLogger(MonMetricsSnapshotAppHelper.class);
    private MetadataRepository metadataRepository = MetadataRepository.getINSTANCE();	
    private QueryValidator qv;
    private String appStmt;
    /**
     * A static flag shared by all instances; it is set to true only after runMonMetricsSnapshotApp
     * succeeds, and nothing here clears it.
     */
    public static Boolean isMonMetricsSnapshotAppRunning = false;

    private static final String KAFKA_PROPSET_ENVVAR = "TALDADEX_KAFKA_PROPSET";
	/**
	 * Read once at class load from the environment variable named above, falling back to the
	 * default property-set name given here.
	 */
	public static final String DEFAULTKAFKAPROPSET = System.getenv().getOrDefault(KAFKA_PROPSET_ENVVAR,"Global.DefaultKafkaProperties");
	
	/**
	 * Rendering happens here, so a missing template fails construction with
	 * IllegalArgumentException from Guava's Resources.getResource, and a read failure fails it
	 * with IOException.
	 */
	public MonMetricsSnapshotAppHelper(QueryValidator qv) throws IOException {
		this.qv = qv;
		this.appStmt = generateMonMetricsSnapshotApplication();
	}

	/**
	 * Loads the template as UTF-8 and renders it with only kafkaPropSet bound; the result is the
	 * statement text that createMonMetricsSnapshotApp compiles.
	 */
	public String generateMonMetricsSnapshotApplication() throws IOException {
        URL url = Resources.getResource("MonMetricsSnapshot.template.tql");
        String templateString = Resources.toString(url, Charsets.UTF_8);
        JtwigTemplate template = JtwigTemplate.inlineTemplate(templateString);
        JtwigModel model = JtwigModel.newModel();
        model.with("kafkaPropSet", DEFAULTKAFKAPROPSET);
        String appStmt = template.render(model);
		return appStmt;
	}

	/**
	 * A missing app is created, deployed and started. An existing app is recompiled first if its
	 * metadata is invalid, then deployed and started if CREATED, only started if DEPLOYED, and
	 * left alone in any other status.
	 */
	public void createAndRunMonMetricsSnapshotApp(AuthToken token) throws MetaDataRepositoryException {
		if (!isAllowedToModifyMonMetricsSnapshotApp(token)) {
    		throw new com.alrivo.exception.SecurityException("Only administrators can modify the MonMetricsSnapshot App");
    	}
		//If it already exists, run it

		MetaInfo.Flow MonMetricsSnapshotApp = (MetaInfo.Flow) metadataRepository.getMetaObjectByName(EntityType.APPLICATION, "System$RollupMonMetrics", "MonMetricsSnapshotApp", null, token);
		if (MonMetricsSnapshotApp != null){
            logger.info("MonMetricsSnapshot App Exists, Checking whether it is valid or not");
			if(!MonMetricsSnapshotApp.getMetaInfoStatus().isValid()){
                logger.info("MonMetricsSnapshot App is not valid, recompiling MonMetricsSnapshot App");
                Context context = new Context(token);
                context.alterAppOrFlow(EntityType.APPLICATION, Utility.convertToFullName("System$RollupMonMetrics", "MonMetricsSnapshotApp"), true);
            }
            logger.info("MonMetricsSnapshot App is not running.. running now");
			MetaInfo.StatusInfo.Status monMetricsSnapshotStatus = FlowUtil.getCurrentStatus(MonMetricsSnapshotApp.getUuid()).getStatus();
			if(MetaInfo.StatusInfo.Status.areEquivalent(monMetricsSnapshotStatus, MetaInfo.StatusInfo.Status.CREATED)){
				deployMonMetricsSnapshotApp(token);
				runMonMetricsSnapshotApp(token);
			} else if(MetaInfo.StatusInfo.Status.areEquivalent(monMetricsSnapshotStatus, MetaInfo.StatusInfo.Status.DEPLOYED)){
				runMonMetricsSnapshotApp(token);
			}
		} else{
        	createMonMetricsSnapshotApp(token);
    		deployMonMetricsSnapshotApp(token);
			runMonMetricsSnapshotApp(token);
		}
    }

    /**
     * The system token passes without a user lookup. Any other token needs a role named admin in
     * domain Global, compared ignoring case, so "ADMIN" in "global" passes.
     */
    public Boolean isAllowedToModifyMonMetricsSnapshotApp(AuthToken token) throws MetaDataRepositoryException {
    	if(token.equals(WASecurityManager.get().getTOKEN())) {
    		return true;
    	}
        MetaInfo.User user = WASecurityManager.get().getAuthenticatedUser(token);
        Boolean isAllowed = false;
        for(MetaInfo.Role role: user.getRoles()){
            if (role.name.equalsIgnoreCase("admin") && role.domain.equalsIgnoreCase("Global")){
                isAllowed = true;
                break;
            }
        }
        return isAllowed;
    }

	/**
	 * A MetaDataRepositoryException from compiling is printed and logged but not rethrown, so the
	 * caller still goes on to deploy and start.
	 */
	private void createMonMetricsSnapshotApp(AuthToken token){
        try{
            useMonMetricsSnapshotNamespace(token);
            qv.compileText(token, appStmt, null);
        } catch(MetaDataRepositoryException e){
            System.out.println(e);
        	logger.warn("Template could not be loaded..", e);
        }
	}
	
    private void deployMonMetricsSnapshotApp(AuthToken token) throws MetaDataRepositoryException{
    	useMonMetricsSnapshotNamespace(token);
		// The app is deployed to the default group with the any strategy.
		HashMap<String,String> deploymentData = new HashMap<String,String>();
		deploymentData.put("flow", "MonMetricsSnapshotApp");
		deploymentData.put("group", "default");
		deploymentData.put("strategy", "any");
		qv.CreateDeployFlowStatement(token, "APPLICATION", deploymentData, null);
    }

    private void runMonMetricsSnapshotApp(AuthToken token) throws MetaDataRepositoryException{
    	// Ensure we are in proper namespace
    	useMonMetricsSnapshotNamespace(token);
    	qv.CreateStartFlowStatement(token, "MonMetricsSnapshotApp", "APPLICATION");
        MetaInfo.Flow MonMetricsSnapshotApp = (MetaInfo.Flow) metadataRepository.getMetaObjectByName(EntityType.APPLICATION, "System$RollupMonMetrics", "MonMetricsSnapshotApp", null, token);
        // The stored app is reloaded after starting, its status is flagged anonymous and saved,
        // and only then is the running flag set. If starting or saving fails, the flag is left
        // unchanged.
        MonMetricsSnapshotApp.getMetaInfoStatus().setAnonymous(true);
        metadataRepository.updateMetaObject(MonMetricsSnapshotApp, token);
        isMonMetricsSnapshotAppRunning = true;
    }

    /**
     * Creates the namespace when the lookup under Global finds none, then makes it the current
     * schema for later unqualified statements.
     */
    public void useMonMetricsSnapshotNamespace(AuthToken token) throws MetaDataRepositoryException{
		MetaInfo.Namespace monMetricsSnapshotNamespace = (MetaInfo.Namespace) metadataRepository.getMetaObjectByName(EntityType.NAMESPACE, "Global", "System$RollupMonMetrics", null, token);
        if(monMetricsSnapshotNamespace == null){
        	qv.CreateNameSpaceStatement(token, "System$RollupMonMetrics", true);
        }
        qv.CreateUseSchemaStmt(token, "System$RollupMonMetrics");
    }

	/**
	 * Stops, undeploys and drops the app, then always runs the legacy cleanup. Warnings from stop
	 * or undeploy are ignored so that the drop is still tried, and a failed drop is only logged.
	 */
	public void doMonMetricsSnapshotAppCleanup(AuthToken token) throws MetaDataRepositoryException {
		if (!isAllowedToModifyMonMetricsSnapshotApp(token)) {
    		throw new com.alrivo.exception.SecurityException("Only administrators can modify the MonMetricsSnapshot App");
    	}

		MetaInfo.Flow MonMetricsSnapshotApp = (MetaInfo.Flow) metadataRepository.getMetaObjectByName(EntityType.APPLICATION, "System$RollupMonMetrics", "MonMetricsSnapshotApp", null, token);
        if (MonMetricsSnapshotApp != null) {
            // This switches schema directly instead of calling useMonMetricsSnapshotNamespace, so
            // cleanup never creates the namespace.
            qv.CreateUseSchemaStmt(token, "System$RollupMonMetrics");

            try {
                qv.CreateStopFlowStatement(token, "MonMetricsSnapshotApp", "APPLICATION");
            } catch (Warning w) {
                //Ignore..
                logger.warn("Already past state, ignore ", w);
            }
            try {
                qv.CreateUndeployFlowStatement(token, "MonMetricsSnapshotApp", "APPLICATION");
            } catch (Warning w) {
                //Ignore..
                logger.warn("Already past state, ignore ", w);
            }
            try {
                qv.DropStatement(token, "APPLICATION", "MonMetricsSnapshotApp", true, true);
            } catch (MetaDataRepositoryException m) {
                logger.error("Failed to drop Legacy App", m);
            }
        }
		// Remove the legacy App as well.
		cleanupLegacyMonMetricsSnapshotApp(token);
	}

	/**
	 * Runs the same stop, undeploy and drop sequence for a copy in Global, and leaves Global as
	 * the current schema.
	 */
	private void cleanupLegacyMonMetricsSnapshotApp(AuthToken token) throws MetaDataRepositoryException {
		// Clean up the legacy App in the Global namespace if one exists
		qv.CreateUseSchemaStmt(token, "Global");
		MetaInfo.Flow MonMetricsSnapshotApp = (MetaInfo.Flow) metadataRepository.getMetaObjectByName(EntityType.APPLICATION, "Global", "MonMetricsSnapshotApp", null, token);
		if (MonMetricsSnapshotApp != null) {
			try {
				qv.CreateStopFlowStatement(token, "MonMetricsSnapshotApp", "APPLICATION");
			} catch (Warning w) {
				//Ignore..
				logger.warn("Already past state, ignore ", w);
			}
			try {
				qv.CreateUndeployFlowStatement(token, "MonMetricsSnapshotApp", "APPLICATION");
			} catch (Warning w) {
				//Ignore..
				logger.warn("Already past state, ignore ", w);
			}
			try {
				qv.DropStatement(token, "APPLICATION", "MonMetricsSnapshotApp", true, true);
			} catch (MetaDataRepositoryException m) {
				logger.error("Failed to drop Legacy App", m);
			}
		} else {
			logger.info("MonMetricsSnapshot App Does not exist.. Not doing anything now.");
		}
	}

}
