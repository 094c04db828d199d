/*
 * Imports dashboards rendered from JSON templates into an application's namespace, links
 * dashboards to applications, and drives the data-validation feature for applications. Template
 * text comes from PartialDashboardHelper and is filled with a JSON data string. The result is
 * imported through QueryValidator and then attached, which records the dashboard on the
 * application and the application as a reverse dependency of the dashboard. Lookups go through
 * ApplicationHelper by parsed fully qualified name, and writes go through MetadataRepository.
 * createDataValidationDashboard builds the data JSON from the application's sources and targets
 * before running the same import path.
 */
package com.alrivo.web.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.QueryValidator;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartialDashboardApi {

    private static final Logger logger = LogManager.getLogger(PartialDashboardApi.class);
    private Server server = null;
    private MetadataRepository metadataRepository = null;
    private QueryValidator queryValidator = null;
    /**
     * Created in the constructor rather than passed in; the helper has no fields, so one instance
     * serves every call.
     */
    private PartialDashboardHelper helper = null;
    private ApplicationHelper applicationHelper = null;

    public PartialDashboardApi(Server server, MetadataRepository metadataRepository, QueryValidator queryValidator, ApplicationHelper applicationHelper) {
        this.server = server;
        this.metadataRepository = metadataRepository;
        this.queryValidator = queryValidator;
        this.applicationHelper = applicationHelper;
        helper = new PartialDashboardHelper();
    }

    /**
     * Import a partial dashboard template into platform and attach it to the given application.
     * The template file should be present in same folder as this class
     * @param templateFileName -> Name of template file
     * @param dataJson -> Json string containing data to be used while inserting data
     * @return FQN of the imported dashboard
     */
    public String importPartialDashboard(AuthToken authToken, String appFQN, String templateFileName, String dataJson) throws Exception {
        // The template is read as a classpath resource next to PartialDashboardApi and then
        // rendered with the values in dataJson; the rendered text must parse as a JSON object or
        // GetJson throws JSONException.
        String dashboardTemplate = helper.GetTemplateByName(templateFileName);

        String dashboardJsonString = helper.GetJson(dashboardTemplate, dataJson).toString();

        // The dashboard is imported into the application's namespace
        MetaObjectIdentity application = MetaObjectIdentity.parse(appFQN);
        // Returns the new dashboard's UUID; the stored metadata object is fetched by that UUID
        // below, and the FQN used for attaching is derived from that object rather than from the
        // template name.
        UUID dashboardUUID = queryValidator.importDashboard(authToken, application.getNamespace(), true, "", dashboardJsonString);

        MetaInfo.MetaObject dashboard = MetadataFetcherForUI.getMetaObjectByUUID(dashboardUUID, authToken);
        // The fetched dashboard is written back before attaching; attachDashboardToApplication
        // then looks it up again by FQN through ApplicationHelper.
        metadataRepository.updateMetaObject(dashboard, authToken);

        MetaObjectIdentity dashboardIdentity = MetaObjectIdentity.parse(dashboard);
        String dashboardFQN = dashboardIdentity.toString();

        // Attaching throws MetaDataRepositoryException if either lookup fails, and the dashboard
        // has already been imported by then, so it stays in the namespace unattached.
        attachDashboardToApplication(authToken, dashboardFQN, appFQN);

        return dashboardFQN;
    }

    /**
     * Links a dashboard to an application in both directions and returns true; it never returns
     * false, because each failed check throws instead. Both FQNs must parse to the matching entity
     * type (DASHBOARD and APPLICATION), and both objects must exist. The application is saved
     * before the dashboard, so a failure on the second put leaves the application referring to the
     * dashboard without the reverse link.
     */
    public boolean attachDashboardToApplication(AuthToken token, String dashboardFQN, String appFQN) throws MetaDataRepositoryException{

        MetaObjectIdentity dashboardMetaObjectIdentity = MetaObjectIdentity.parse(dashboardFQN);
        MetaObjectIdentity appMetaObjectIdentity = MetaObjectIdentity.parse(appFQN);

        MetaInfo.Dashboard dashboard = (MetaInfo.Dashboard) applicationHelper.findByMetaObjectIdentity(token, dashboardMetaObjectIdentity);
        MetaInfo.Flow application = (MetaInfo.Flow) applicationHelper.findByMetaObjectIdentity(token, appMetaObjectIdentity);

        if(dashboardMetaObjectIdentity.getType().equals(EntityType.DASHBOARD) && dashboard != null){
            if(appMetaObjectIdentity.getType().equals(EntityType.APPLICATION) && application != null){
                application.addObject(EntityType.DASHBOARD, dashboard.uuid);
                metadataRepository.putMetaObject(application, token);

                dashboard.addReverseIndexObjectDependencies(application.uuid);
                metadataRepository.putMetaObject(dashboard, token);

                return true;
            }else{
                throw new MetaDataRepositoryException("Could not find Application");
            }
        }else{
            throw new MetaDataRepositoryException("Could not find Dashboard");
        }

    }

    /**
     * Returns the full names of the dashboards recorded on the application. It returns null, with
     * a warning, when the FQN is not an application or the application is not found. Dashboard
     * UUIDs whose metadata no longer resolves are skipped, so the list can be shorter than the
     * stored set.
     */
    public ArrayList<String> findAttachedDashboards(AuthToken token, String appFQN) throws MetaDataRepositoryException {
        MetaObjectIdentity appMetaObjectIdentity = MetaObjectIdentity.parse(appFQN);
        MetaInfo.Flow application = (MetaInfo.Flow) applicationHelper.findByMetaObjectIdentity(token, appMetaObjectIdentity);
        ArrayList<String> dashboards = new ArrayList<>();

        if(appMetaObjectIdentity.getType().equals(EntityType.APPLICATION) && application != null) {
            Set<UUID> dashboardUUIDs = application.getObjects(EntityType.DASHBOARD);
            for (UUID dashboardUUID : dashboardUUIDs) {
                MetaInfo.Dashboard obj = (MetaInfo.Dashboard) MetadataFetcherForUI.getMetaObjectByUUID(dashboardUUID, token);
                if (obj != null)
                    dashboards.add(obj.getFullName());
            }

            return dashboards;
        }else{
            logger.warn("Could not find application when retrieving attached dashboards");
            return null;
        }

    }

    /**
     * Maps each given FQN to findAttachedDashboards' result. A missing application yields a null
     * value under its key rather than leaving the key out, and a repeated FQN overwrites its
     * earlier entry with the same result.
     */
    public HashMap<String, ArrayList<String>> findAttachedDashboardForApps(AuthToken token, String[] appIDs)throws MetaDataRepositoryException{
        HashMap<String, ArrayList<String>> retVal = new HashMap<>();
        for(String appID : appIDs){
            ArrayList<String> dashboards = findAttachedDashboards(token, appID);
            retVal.put(appID, dashboards);
        }
        return retVal;
    }

    //Data Validation APIs
    public boolean isEligibleForDataValidation(AuthToken token, String appFQN) throws Exception{
        // Throws when the resolved object's type is not APPLICATION. Any exception from the
        // server's eligibility check is swallowed and reported as not eligible.
        MetaObjectIdentity appMetaObjectIdentity = MetaObjectIdentity.parse(appFQN);
        MetaInfo.Flow application = (MetaInfo.Flow) applicationHelper.findByMetaObjectIdentity(token, appMetaObjectIdentity);
        if(!application.type.equals(EntityType.APPLICATION))
            throw new MetaDataRepositoryException(appFQN + " is not an Application");

        try{
            return server.isEligibleForDataValidation(application, token);
        }catch (Exception e){
            return false;
        }

    }

    /**
     * Turns data validation on or off only when the application is eligible, and returns false
     * without changes otherwise. The application is resolved a second time here because the
     * eligibility check does not return it.
     */
    public boolean setEnableDataValidation(AuthToken token, String appFQN, boolean enable) throws Exception{

        if(isEligibleForDataValidation(token, appFQN)){
            MetaObjectIdentity appMetaObjectIdentity = MetaObjectIdentity.parse(appFQN);
            MetaInfo.Flow application = (MetaInfo.Flow) applicationHelper.findByMetaObjectIdentity(token, appMetaObjectIdentity);

            if(enable)
                server.enableDataValidation(application.getFullName(), 5L, token);
            else
                server.disableDataValidation(application.getFullName(), token);

            return true;
        }else{
            return false;
        }

    }

    /**
     * Builds the template data for the validation dashboard and imports it through
     * importPartialDashboard, returning the new dashboard's FQN. Throws when
     * server.checkComponents rejects the application. queryPrefix joins the upper-cased namespace
     * and application name, so namespace admin and application Orders give ADMINORDERS.
     */
    public String createDataValidationDashboard(AuthToken token, String appFQN, String dashboardName) throws Exception{
        MetaObjectIdentity appMetaObjectIdentity = MetaObjectIdentity.parse(appFQN);
        MetaInfo.Flow application = (MetaInfo.Flow) applicationHelper.findByMetaObjectIdentity(token, appMetaObjectIdentity);
        if(!server.checkComponents(application, token))
            throw new Exception("This application does not support Data Validatio");
        String resourceName = "base_validation_dashboard_template.json.template";
        ObjectMapper mapper = ObjectMapperFactory.getInstance();
        ObjectNode jsonNode = mapper.createObjectNode();
        jsonNode.put("name", dashboardName);
        jsonNode.put("appfqn", appFQN);
        jsonNode.put("appName", application.getFullName());
        jsonNode.put("appDisplayName", application.getName());
        jsonNode.put("queryPrefix", application.getNsName().toUpperCase()+application.getName().toUpperCase());

        setSourceAndTargetFields(token, application, jsonNode);

        return importPartialDashboard(token, appFQN, resourceName, jsonNode.toString());
    }

    /**
     * Adds sourceFQN, sourceName, targetFQN and targetName to jsonNode from the application's
     * SOURCE and TARGET objects. Each key is put again on every pass, so with several sources or
     * targets the values of the last one iterated remain. With none, the keys are absent from the
     * template data.
     */
    private void setSourceAndTargetFields(AuthToken token, MetaInfo.Flow app, ObjectNode jsonNode) throws MetaDataRepositoryException {
        server.getEligibleForDataValidation();

        Collection<UUID> srcUUID = app.getObjects(EntityType.SOURCE);
        HashMap<String, String> srcFQNName = new HashMap<>();
        for(UUID uuid : srcUUID){
            MetaInfo.Source srcMob = (MetaInfo.Source) MetadataFetcherForUI.getMetaObjectByUUID(uuid, token);
            jsonNode.put("sourceFQN", srcMob.getFQN());
            jsonNode.put("sourceName", srcMob.getName());
        }

        Collection<UUID> targetUUID = app.getObjects(EntityType.TARGET);
        for(UUID uuid : targetUUID){
            MetaInfo.Target tgtMob = (MetaInfo.Target) MetadataFetcherForUI.getMetaObjectByUUID(uuid, token);
            jsonNode.put("targetFQN", tgtMob.getFQN());
            jsonNode.put("targetName", tgtMob.getName());
        }

    }
}
