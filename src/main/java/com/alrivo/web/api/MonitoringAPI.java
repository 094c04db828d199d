/*
 * Looks up monitored components and reads their monitoring entries from the monitoring waction
 * store. A component can be named by an nsName.TYPE.name string, by its application or by a UUID.
 * Every stats method resolves its names to metadata objects and then calls
 * getMonitoringStatFromStore, where the payload type decides which fields and filters are
 * requested. Lag reports go to LeeCommandHandler with a Context from the QueryValidator, marked as
 * an API caller, and come back as JSON array strings. The class also finds adapter templates that
 * support table monitoring, publishes notification events, and trims per-application stats to a
 * fixed field set.
 */
package com.alrivo.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.QueryValidator;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorModel;
import com.alrivo.runtime.monitor.MonitoringServerException;
import com.alrivo.runtime.notification.NotificationEvent;
import com.alrivo.security.WASecurityManager;
import com.alrivo.tungsten.LeeCommandHandler;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;
import com.alrivo.waction.WactionApi;
import com.alrivo.waction.WactionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class MonitoringAPI {
    /**
     * Supplies the per-token Context that the lag-report methods hand to LeeCommandHandler.
     */
    QueryValidator qv;
    public MonitoringAPI(QueryValidator qv) {
        this.qv = qv;
    }

    private static final Logger logger = LogManager.getLogger(MonitoringAPI.class);

    /**
     * Labels used by getAdaptersWithTableMonitoring: IL for the DatabaseReader template and CDC
     * for adapters whose class extends CDCProcess.
     */
    private enum TYPE{
        CDC,IL
    }
    /**
     * MOST_RECENT_DATA requests only the most-recent-data, es and kafka fields. FULL adds
     * time-series, rollupApps and stats, along with the matching filter keys.
     */
    private enum MONITOR_PAYLOAD_TYPE{
        MOST_RECENT_DATA,
        FULL
    }

    /**
     * The most-recent snapshot for one component. A name that is not in nsName.TYPE.name format
     * throws to the caller. The not-found IllegalArgumentException is thrown inside the try, so
     * the generic handler catches it and the caller gets an empty ObjectNode.
     */
    public JsonNode getMonitoringStatsForComponent(String componentNameFQN,AuthToken token) throws MetaDataRepositoryException {
        MetaObjectIdentity id = MetaObjectIdentity.parse(componentNameFQN);
        if(id.getName() == null || id.getNamespace() == null || id.getType() == null){
            throw new IllegalArgumentException("Please enter object name in format nsName.TYPE.name");
        }
        try {
            MetaInfo.MetaObject metaObject = null;
            // Servers and agents are resolved by name alone, so the parsed namespace is not used
            // for them.
            if(id.getType().equals(EntityType.SERVER) || id.getType().equals(EntityType.AGENT)) {
                metaObject = MetadataFetcherForUI.getServerByName(id.getName(),token);
            }else {
                metaObject = MetadataFetcherForUI.getMetaObjectByName(id.getType(), id.getNamespace(), id.getName(),null, token);
            }
            if(metaObject==null) throw new IllegalArgumentException("Component "+ componentNameFQN +" not found.");
            // A null return here, from a failed store read, is passed on to the caller as is.
            return getMonitoringStatFromStore(metaObject,metaObject.uuid, MONITOR_PAYLOAD_TYPE.MOST_RECENT_DATA,null,null,token);
        } catch (MetaDataRepositoryException e) {
            throw new RuntimeException("Error fetching component: "+componentNameFQN+"");
        } catch (Exception e){
            logger.error("Failed to get Monitoring Data ", e);
        }
        // Reached only after a non-repository exception was caught and logged.
        return ObjectMapperFactory.getInstance().createObjectNode();
    }

    /**
     * Batch form, keyed by the input FQN. A malformed name aborts the whole batch. A component
     * that is not found is skipped without a key. Any other per-component failure is logged and
     * that key is left out.
     */
    public HashMap<String,JsonNode> getMonitoringStatsForComponents(ArrayList<String> componentNameFQNs, MONITOR_PAYLOAD_TYPE type, Long startTime, Long endTime,AuthToken token) throws MetaDataRepositoryException {
        HashMap<String,JsonNode> retVal = new HashMap<>();
        for(String componentFQN:componentNameFQNs){
            MetaObjectIdentity id = MetaObjectIdentity.parse(componentFQN);
            if(id.getName() == null || id.getNamespace() == null || id.getType() == null){
                throw new IllegalArgumentException("Please enter object name in format nsName.TYPE.name");
            }
            try {
                MetaInfo.MetaObject metaObject = null;
                if(id.getType().equals(EntityType.SERVER) || id.getType().equals(EntityType.AGENT)) {
                    metaObject = MetadataFetcherForUI.getServerByName(id.getName(),token);
                }else {
                    metaObject = MetadataFetcherForUI.getMetaObjectByName(id.getType(), id.getNamespace(), id.getName(),null, token);
                }
                if(metaObject==null) continue;
                retVal.put(componentFQN,getMonitoringStatFromStore(metaObject,metaObject.uuid, type,startTime,endTime,token));
            } catch (MetaDataRepositoryException e) {
                throw new RuntimeException("Error fetching component: "+componentFQN+"");
            } catch (Exception e){
                logger.error("Failed to get Monitoring Data ", e);
            }
        }
        // The es and kafka entries are always added, even for an empty input list. They are read
        // from fixed entity UUIDs with the same payload type and time window.
        retVal.put("es",getMonitoringStatFromStore(null,MonitorModel.ES_ENTITY_UUID, type,startTime,endTime,token));
        retVal.put("kafka",getMonitoringStatFromStore(null,MonitorModel.KAFKA_ENTITY_UUID, type,startTime,endTime,token));
        return retVal;
    }

    /**
     * Keyed by UUID string. The application's own entry is always included. Each deep dependency
     * that resolves to an object is added too, subject to the types filter. A null types list
     * means every component type is included. Values can be null when a store read fails.
     */
    public HashMap<String,JsonNode> getMonitoringStatsForApp(String appNameFQN, MONITOR_PAYLOAD_TYPE type,AuthToken token,List<EntityType> types) throws MetaDataRepositoryException {
        MetaObjectIdentity id = MetaObjectIdentity.parse(appNameFQN);
        if(id.getName() == null || id.getNamespace() == null || id.getType() == null){
            throw new IllegalArgumentException("Please enter object name in format nsName.TYPE.name");
        }
        HashMap<String,JsonNode> returnValues = new HashMap<>();
        try {
            MetaInfo.Flow appObject = (MetaInfo.Flow) MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, id.getNamespace(), id.getName(), null, token);
            returnValues.put(appObject.uuid.toString(),getMonitoringStatFromStore(appObject,appObject.uuid,type,null,null,token));
            Set<UUID> componentUUIDs = appObject.getDeepDependencies();
            for(UUID componentUUID:componentUUIDs){
                MetaInfo.MetaObject componentObject = MetadataFetcherForUI.getMetaObjectByUUID(componentUUID, token);
                if(componentObject==null) continue;
                if( types == null ) {
                    returnValues.put(componentUUID.toString(), getMonitoringStatFromStore(componentObject, componentUUID, type, null, null, token));
                }else{
                    // The type filter applies only to the dependencies, never to the application
                    // entry itself.
                    if( types.contains(componentObject.getType()) )
                        returnValues.put(componentUUID.toString(),getMonitoringStatFromStore(componentObject,componentUUID,type,null,null,token));
                }
            }
            return returnValues;
        } catch (MetaDataRepositoryException e) {
            throw new RuntimeException("Error fetching objects for app : "+appNameFQN+"");
        }
    }

    /**
     * Maps each property template FQN to IL or CDC. Templates that match neither rule, or whose
     * class cannot be loaded, are absent from the result.
     */
    public HashMap<String,String> getAdaptersWithTableMonitoring(AuthToken token) throws MetaDataRepositoryException {
        HashMap<String,String> adaptersWithTableMonitoring = new HashMap<>();
        Set<MetaInfo.PropertyTemplateInfo> propertyTemplates = (Set<MetaInfo.PropertyTemplateInfo>) MetadataFetcherForUI.getByEntityType(EntityType.PROPERTYTEMPLATE, token);
        for (MetaInfo.PropertyTemplateInfo propertyTemplate : propertyTemplates){
            // The name match ignores case, so a template named databasereader is also labelled IL.
            if( propertyTemplate.getName().equalsIgnoreCase("DatabaseReader") ){
                adaptersWithTableMonitoring.put( propertyTemplate.getFQN(), TYPE.IL.toString() );
            }else {
                try {
                    String className = propertyTemplate.getClassName();
                    Class<?> clazzForAdapter = Class.forName(className);

                    // The base class is loaded by name for each template. If it cannot be loaded,
                    // the catch below skips every template except DatabaseReader.
                    String baseClassName = "com.alrivo.cdcProcess.CDCProcess";
                    Class<?> clazzForBase = Class.forName(baseClassName);
                    if (clazzForBase.isAssignableFrom(clazzForAdapter)) {
                        adaptersWithTableMonitoring.put(propertyTemplate.getFQN(), TYPE.CDC.toString());
                    }
                }catch (ClassNotFoundException e){
                    if(logger.isDebugEnabled()) logger.debug("Class not found, ",e);
                }
            }
        }
        return adaptersWithTableMonitoring;
    }

    /**
     * Builds a key from the UUID and a filter from the payload type and time bounds, then reads
     * the entry using the security manager's own token. Any failure is logged and returns null, so
     * the maps built by callers can contain null values.
     */
    private JsonNode getMonitoringStatFromStore(MetaInfo.MetaObject metaObject,UUID objectUUID, MONITOR_PAYLOAD_TYPE type,Long startTime,Long endTime,AuthToken token){
        ObjectMapper mapper = ObjectMapperFactory.getInstance();
        try{
            WactionKey wk = new WactionKey(objectUUID,null);
            HashMap<String, Object> filter = new HashMap<>();
            // For FULL the filter is {time-series-fields: "", stats-fields:
            // "source-input,source-rate"}, plus startTime and endTime when they are given.
            if(type.equals(MONITOR_PAYLOAD_TYPE.FULL)){
                filter.put("time-series-fields","");
                filter.put("stats-fields","source-input,source-rate");
            }
            // The time bounds are added only when non-null. The single-component and
            // per-application paths always pass null.
            if(startTime!=null){
                filter.put("startTime",startTime);
            }
            if(endTime!=null){
                filter.put("endTime",endTime);
            }
            String[] fields = {"most-recent-data","es","kafka"};
            if(type.equals(MONITOR_PAYLOAD_TYPE.FULL)){
                 fields = new String[]{"most-recent-data", "es", "kafka", "time-series", "rollupApps", "stats"};
            }
            Object obj = WactionApi.get().getWaction("Taldadex_Monitor",wk,fields, filter,WASecurityManager.get().getTOKEN());
            // Serialising and re-parsing turns whatever object the store returns into a Jackson
            // tree.
            String result = mapper.writeValueAsString( obj );
            JsonNode output = mapper.readTree(result);
            // The store wraps the entry in a container; unwrap the first element
            if( output.iterator().hasNext() ){
                // When the container has no elements, the container itself is returned.
                output = output.iterator().next();
            }
            return output;
        }catch(Exception e){
            logger.error("Failed to get Monitoring Data ", e);
        }
        return null;
    }

    /**
     * The source is optional: a null or empty sourceName passes a null source to showLeeStats. The
     * target name is always resolved.
     */
    public String getLeeStatsReport( AuthToken token, String sourceName, String targetName, long startTime, long endTime, int intervalMillis) throws MonitoringServerException, JSONException, MetaDataRepositoryException, org.json.JSONException {
        MetaInfo.Source sourceObj = null ;
        if ( sourceName != null && !sourceName.isEmpty() ) {
            sourceObj = (MetaInfo.Source) MetadataFetcherForUI.getMetaObjectByName( EntityType.SOURCE, Utility.splitDomain (sourceName),Utility.splitName(sourceName) ,  null ,  token);
        }
        MetaInfo.Target targetObj = (MetaInfo.Target) MetadataFetcherForUI.getMetaObjectByName( EntityType.TARGET, Utility.splitDomain (targetName),Utility.splitName(targetName) ,  null ,  token);
        Context c = this.qv.getContext(token);
        // Marks the request as coming from the API before it is handed to the command handler.
        c.setCaller(Context.Caller.API);
        return createResponseAsString(LeeCommandHandler.showLeeStats(  sourceObj, targetObj, startTime, endTime, intervalMillis, token, c));
    }

    /**
     * End-to-end lag for a whole application. The plus flag is passed through unchanged.
     */
    public String getLeeReport(AuthToken token, String appName, boolean plus) throws MetaDataRepositoryException, JSONException, MetaDataRepositoryException, org.json.JSONException {
        MetaInfo.Flow appObj = (MetaInfo.Flow) MetadataFetcherForUI.getMetaObjectByName( EntityType.APPLICATION, Utility.splitDomain (appName),Utility.splitName(appName) ,  null ,  token);
        Context c = this.qv.getContext(token);
        c.setCaller(Context.Caller.API);
        return createResponseAsString(LeeCommandHandler.showLagEnd2End(appObj, plus, token, c));
    }

    /**
     * Source and target form of the end-to-end lag report, with the same optional-source rule as
     * getLeeStatsReport.
     */
    public String getLeeReport(AuthToken token, String sourceName, String targetName, boolean plus)  throws MetaDataRepositoryException, JSONException, JSONException, org.json.JSONException  {
        MetaInfo.Source sourceObj = null ;
        if ( sourceName != null && !sourceName.isEmpty() ) {
            sourceObj = (MetaInfo.Source) MetadataFetcherForUI.getMetaObjectByName( EntityType.SOURCE, Utility.splitDomain (sourceName),Utility.splitName(sourceName) ,  null ,  token);
        }
        MetaInfo.Target targetObj = (MetaInfo.Target) MetadataFetcherForUI.getMetaObjectByName( EntityType.TARGET, Utility.splitDomain (targetName),Utility.splitName(targetName) ,  null ,  token);
        Context c = this.qv.getContext(token);
        c.setCaller(Context.Caller.API);
        return createResponseAsString(LeeCommandHandler.showLagEnd2End(sourceObj, targetObj, plus, token, c));
    }

    /**
     * Only a JSONArray is serialised. Any other result, including null, becomes the literal "[]".
     */
    private String createResponseAsString(Object leeResponse){
        if ( leeResponse instanceof  JSONArray ) {
            JSONArray leeResponseAsJSONArray = (JSONArray) leeResponse;
            return leeResponseAsJSONArray.toString();
        }
        return "[]";
    }

    /**
     * The type and level strings must exactly match EntityType and MessageType constant names, or
     * valueOf throws IllegalArgumentException. The event carries the resolved object's UUID and is
     * published to the server's notification stream.
     */
    public void addActivityEvent(AuthToken token, String fqn, String type, String level, String title, String message, String category) throws MetaDataRepositoryException {
        MetaInfo.MetaObject obj = MetadataFetcherForUI.getMetaObjectByName(EntityType.valueOf( type ),  Utility.splitDomain(fqn), Utility.splitName(fqn), null, token);
        NotificationEvent ae = new NotificationEvent(category,obj.uuid,title,message, NotificationEvent.MessageType.valueOf(level));
        BaseServer.getBaseServer().publishToNotificationStream(ae);
    }

    /**
     * The result is keyed by application FQN, then by component UUID. Each stat keeps only the
     * whitelisted fields, and sources and targets also get an adapter-name. Any exception is
     * logged and rethrown as a MetaDataRepositoryException that carries only its message.
     */
    public HashMap<String,HashMap<String,JsonNode>> getAppListTableStats(AuthToken token,List<String> reqApplicationFqns,List<EntityType> reqEntityTypes) throws MetaDataRepositoryException{
        HashMap<String,HashMap<String,JsonNode>> retVal = new HashMap<>();
        // Whitelist of fields kept in each component stat. Every other field is removed below.
        List<String> reqFields = new ArrayList<>();
        reqFields.add("ns-name");
        reqFields.add("type");
        reqFields.add("name");
        reqFields.add("id");
        reqFields.add("status");
        reqFields.add("most-recent-data");
        reqFields.add("adapter-name");

        try {
            Set<MetaInfo.Flow> applications = (Set<MetaInfo.Flow>) MetadataFetcherForUI.getByEntityType(EntityType.APPLICATION, token);
            // Keeps only the applications whose FQN is in the requested list.
            applications.removeIf(app->!reqApplicationFqns.contains(app.getFQN()));
            for(MetaInfo.Flow application: applications){
                HashMap<String,JsonNode> componentStats = getMonitoringStatsForApp(application.getFQN(),MONITOR_PAYLOAD_TYPE.MOST_RECENT_DATA,token,reqEntityTypes);
                for(JsonNode componentStat: componentStats.values()){
                    if(componentStat == null) continue;
                    ObjectNode objectNode = (ObjectNode)componentStat;
                    JsonNode theId = componentStat.get("id");
                    // String.valueOf gives the node's JSON text with its quotes, for example
                    // "abc", so the quotes are stripped before the UUID is built.
                    String theUuId = String.valueOf(theId.get("uuidstring")).replace("\"","");
                    MetaInfo.MetaObject metaObject = MetadataFetcherForUI.getMetaObjectByUUID(new UUID(theUuId), token);

                    List<String> fieldNames = new ArrayList<>();
                    // The names are captured before adapter-name is added and before any removal,
                    // so the removal loop does not iterate a node it is changing.
                    objectNode.fieldNames().forEachRemaining(fieldNames::add);
                    if(metaObject.type ==EntityType.SOURCE) {
                        MetaInfo.Source srcObj = (MetaInfo.Source)metaObject;
                        // The adapter class is loaded without initialisation, only to read its
                        // PropertyTemplate annotation name.
                        Class<?> cls = Class.forName(srcObj.adapterClassName,false,ClassLoader.getSystemClassLoader());
                        PropertyTemplate anno = cls.getAnnotation(PropertyTemplate.class);
                        objectNode.put("adapter-name",anno.name());
                    }
                    if(metaObject.type ==EntityType.TARGET) {
                        MetaInfo.Target targetObj = (MetaInfo.Target)metaObject;
                        Class<?> cls = Class.forName(targetObj.adapterClassName,false,ClassLoader.getSystemClassLoader());
                        PropertyTemplate anno = cls.getAnnotation(PropertyTemplate.class);
                        objectNode.put("adapter-name",anno.name());
                    }

                    // The stats are edited in place, so the maps placed in retVal hold the trimmed
                    // nodes.
                    for(String fieldName: fieldNames){
                        if( !reqFields.contains(fieldName) ){
                            objectNode.remove(fieldName);
                        }
                    }
                }
                retVal.put(application.getFQN(),componentStats);
            }
        } catch(Exception e){
            logger.error("Exception in getting Monitoring Data ", e);
            throw new MetaDataRepositoryException(e.getMessage());
        }
        return retVal;
    }
}
