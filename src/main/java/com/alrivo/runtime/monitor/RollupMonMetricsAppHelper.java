/*
 * Builds the RollupMonMetrics application statement from a bundled template and drives its
 * lifecycle through the query validator: create, deploy and start it in the
 * System$RollupMonMetrics namespace, or stop, undeploy and drop it. The constructor renders the
 * template once and keeps the text in appStmt, which createRollupMonMetricsApp later compiles.
 * Both public lifecycle entry points first require the system token or a user holding the admin
 * role in the Global domain. Steps that issue statements first switch the current schema, because
 * the deploy, start, stop and drop calls name the application without its namespace.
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
import com.alrivo.runtime.meta.MetaInfo.Flow;
import com.alrivo.runtime.meta.MetaInfo.Namespace;
import com.alrivo.runtime.meta.MetaInfo.Role;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.runtime.meta.MetaInfo.User;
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

public class RollupMonMetricsAppHelper {
    private static final Logger logger = LogManager.getLogger(RollupMonMetricsAppHelper.class);
    private MetadataRepository metadataRepository = MetadataRepository.getINSTANCE();
    private QueryValidator qv;
    private String appStmt;
    /**
     * Static, so shared by every instance; set to true once runRollupMonMetricsApp has issued the
     * start statement and saved the metadata.
     */
    public static Boolean isRollupMonMetricsAppRunning = false;

    private static final String KAFKA_PROPSET_ENVVAR = "TALDADEX_KAFKA_PROPSET";

    /**
     * Value injected into the template as kafkaPropSet; taken from the TALDADEX_KAFKA_PROPSET
     * environment variable when set, otherwise Global.DefaultKafkaProperties, and read once when
     * the class loads.
     */
    public static final String DEFAULTKAFKAPROPSET = System.getenv().getOrDefault(KAFKA_PROPSET_ENVVAR,
            "Global.DefaultKafkaProperties");

    /**
     * The template is rendered eagerly, so a missing or unreadable resource makes construction
     * fail rather than a later create call.
     */
    public RollupMonMetricsAppHelper(QueryValidator qv) throws IOException {
        this.qv = qv;
        appStmt = generateRollupMonitoringApplication();
    }

    public String generateRollupMonitoringApplication() throws IOException {
        // Resolved on the classpath; Guava's Resources.getResource throws IllegalArgumentException
        // when the resource is absent.
        URL url = Resources.getResource("RollupMonMetrics.template.tql");
        String templateString = Resources.toString(url, Charsets.UTF_8);
        JtwigTemplate template = JtwigTemplate.inlineTemplate(templateString);
        JtwigModel model = JtwigModel.newModel();
        // kafkaPropSet is the only value placed in the model.
        model.with("kafkaPropSet", DEFAULTKAFKAPROPSET);
        String appStmt = template.render(model);
        return appStmt;
    }

    /**
     * Brings the application to a started state from any state the code handles. Absent: create,
     * deploy, start. Present but invalid: recompile first, then decide by status. CREATED: deploy
     * then start. DEPLOYED: start only. Any other status: only the log lines run.
     */
    public void createAndRunRollupMonMetricsApp(AuthToken token) throws MetaDataRepositoryException {
        if (!isAllowedToModifyRollupMonMetricsApp(token)) {
            throw new com.alrivo.exception.SecurityException("Only administrators can modify the RollupMonMetrics App");
        }
        // Looked up inside the System$RollupMonMetrics namespace; null means it was never created
        // there.
        Flow rollupMonMetricsApp = (Flow) (metadataRepository.getMetaObjectByName(
                EntityType.APPLICATION,
                "System$RollupMonMetrics",
                "RollupMonMetricsApp", null,
                token));
        if (rollupMonMetricsApp != null) {
            logger.info("RollupMonMetrics App Exists, Checking whether it is valid or not");
            if (!rollupMonMetricsApp.getMetaInfoStatus().isValid()) {
                logger.info("RollupMonMetrics App is not valid, recompiling RollupMonMetrics App");
                // An invalid application is recompiled in place through a fresh Context for this
                // token before its status is read.
                Context context = new Context(token);
                context.alterAppOrFlow(EntityType.APPLICATION, Utility.convertToFullName("System$RollupMonMetrics",
                    "RollupMonMetricsApp"), true);
            }
            logger.info("RollupMonMetrics App is not running.. running now");
            // Status is read by the uuid of the object fetched before any recompile.
            Status rollupMonMetricsStatus = FlowUtil
                    .getCurrentStatus(rollupMonMetricsApp.getUuid()).getStatus();
            if (Status.areEquivalent(rollupMonMetricsStatus, Status.CREATED)) {
                deployRollupMonMetricsApp(token);
                runRollupMonMetricsApp(token);
            } else if (Status.areEquivalent(rollupMonMetricsStatus, Status.DEPLOYED)) {
                runRollupMonMetricsApp(token);
            }
        } else {
            createRollupMonMetricsApp(token);
            deployRollupMonMetricsApp(token);
            runRollupMonMetricsApp(token);
        }
    }

    /**
     * The server's own system token passes at once; otherwise a role must be named admin in domain
     * Global, both compared ignoring case, so ADMIN in global passes but admin in any other domain
     * does not.
     */
    public Boolean isAllowedToModifyRollupMonMetricsApp(AuthToken token) throws MetaDataRepositoryException {
        if (token.equals(WASecurityManager.get().getTOKEN())) {
            return true;
        }
        User user = WASecurityManager.get().getAuthenticatedUser(token);
        Boolean isAllowed = false;
        for (Role role : user.getRoles()) {
            if(role.name.equalsIgnoreCase("admin") && role.domain.equalsIgnoreCase("Global")) {
                isAllowed = true;
                break;
            }
        }
        return isAllowed;
    }

    /**
     * Switches to the namespace and compiles the rendered template text there. A repository
     * failure is printed and logged but not rethrown, so createAndRunRollupMonMetricsApp still
     * goes on to deploy and start.
     */
    private void createRollupMonMetricsApp(AuthToken token) {
        try {
            useRollupMonMetricsNamespace(token);
            qv.compileText(token, this.appStmt, null);
        } catch (MetaDataRepositoryException e) {
            System.out.println(e);
            logger.warn("Template could not be loaded..", e);
        }
    }

    private void deployRollupMonMetricsApp(AuthToken token) throws MetaDataRepositoryException {
        useRollupMonMetricsNamespace(token);
        // Deploy parameters: the flow name, the default deployment group and the strategy any.
        HashMap<String, String> deploymentData = new HashMap<>();
        deploymentData.put("flow", "RollupMonMetricsApp");
        deploymentData.put("group", "default");
        deploymentData.put("strategy", "any");
        qv.CreateDeployFlowStatement(token, "APPLICATION", deploymentData, null);
    }

    private void runRollupMonMetricsApp(AuthToken token) throws MetaDataRepositoryException {
        useRollupMonMetricsNamespace(token);
        // After starting, the application is looked up again so its status can be marked anonymous
        // and saved; the lookup result is used without a null check, so the application must exist
        // by now.
        qv.CreateStartFlowStatement(token, "RollupMonMetricsApp", "APPLICATION");
        Flow rollupMonMetricsApp = (Flow) (metadataRepository.getMetaObjectByName(
                EntityType.APPLICATION,
                "System$RollupMonMetrics",
                "RollupMonMetricsApp", null,
                token));
        rollupMonMetricsApp.getMetaInfoStatus().setAnonymous(true);
        metadataRepository.updateMetaObject(rollupMonMetricsApp, token);
        isRollupMonMetricsAppRunning = true;
    }

    /**
     * Ensures the System$RollupMonMetrics namespace exists under Global, creating it when the
     * lookup returns null, then makes it the current schema for later statements issued with this
     * token.
     */
    public void useRollupMonMetricsNamespace(AuthToken token) throws MetaDataRepositoryException {
        Namespace rollupMonMetricsNamespace = (Namespace) (metadataRepository.getMetaObjectByName(
                EntityType.NAMESPACE,
                "Global",
                "System$RollupMonMetrics",
                null,
                token));
        if (rollupMonMetricsNamespace == null)
            qv.CreateNameSpaceStatement(token, "System$RollupMonMetrics", true);
        qv.CreateUseSchemaStmt(token, "System$RollupMonMetrics");
    }

    /**
     * Tears the application down behind the same admin check: stop, undeploy, drop. A Warning from
     * stop or undeploy and a repository failure from drop are only logged, so each later step
     * still runs. The Global copy is handled afterwards whether or not the namespaced one existed.
     */
    public void doRollupMonMetricsAppCleanup(AuthToken token) throws MetaDataRepositoryException {
        if (!isAllowedToModifyRollupMonMetricsApp(token)) {
            throw new com.alrivo.exception.SecurityException("Only administrators can modify the RollupMonMetrics App");
        }
        Flow rollupMonMetricsApp = (Flow) (metadataRepository.getMetaObjectByName(
                EntityType.APPLICATION,
                "System$RollupMonMetrics",
                "RollupMonMetricsApp", null,
                token));
        if (rollupMonMetricsApp != null) {
            // Only switches schema, without creating the namespace, since the application was just
            // found in it.
            qv.CreateUseSchemaStmt(token, "System$RollupMonMetrics");
            try {
                // A Warning here is logged and ignored so undeploy and drop still run.
                qv.CreateStopFlowStatement(token, "RollupMonMetricsApp", "APPLICATION");
            } catch (Warning e) {
                logger.warn("Already past state, ignore ", e);
            }
            try {
                qv.CreateUndeployFlowStatement(token, "RollupMonMetricsApp", "APPLICATION");
            } catch (Warning e) {
                logger.warn("Already past state, ignore ", e);
            }
            try {
                // A repository failure from the drop is logged instead of propagated, so cleanup
                // of the Global copy still happens.
                qv.DropStatement(token, "APPLICATION", "RollupMonMetricsApp", true, true);
            } catch (MetaDataRepositoryException e) {
                logger.error("Failed to drop Legacy App", e);
            }
        }

        // This is called to drop any legacy RollupMonMetricsApp in Global Namespace
        cleanupLegacyRollupMonMetricsApp(token);
    }

    /**
     * Same stop, undeploy, drop sequence for an application named RollupMonMetricsApp in the
     * Global namespace. It switches the schema to Global first, so after cleanup the current
     * schema for this token is Global.
     */
    private void cleanupLegacyRollupMonMetricsApp(AuthToken token) throws MetaDataRepositoryException {
        qv.CreateUseSchemaStmt(token, "Global");
        Flow rollupMonMetricsApp = (Flow) (metadataRepository.getMetaObjectByName(
                EntityType.APPLICATION,
                "Global",
                "RollupMonMetricsApp", null,
                token));
        if (rollupMonMetricsApp != null) {
            try {
                qv.CreateStopFlowStatement(token, "RollupMonMetricsApp", "APPLICATION");
            } catch (Warning e) {
                logger.warn("Already past state, ignore ", e);
            }
            try {
                qv.CreateUndeployFlowStatement(token, "RollupMonMetricsApp", "APPLICATION");
            } catch (Warning e) {
                logger.warn("Already past state, ignore ", e);
            }
            try {
                qv.DropStatement(token, "APPLICATION", "RollupMonMetricsApp", true, true);
            } catch (MetaDataRepositoryException e) {
                logger.error("Failed to drop Legacy App", e);
            }
        } else {
            logger.info("RollupMonMetrics App Does not exist.. Not doing anything now.");
        }
    }
}
