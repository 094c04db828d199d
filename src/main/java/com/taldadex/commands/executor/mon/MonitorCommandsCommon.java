package com.taldadex.commands.executor.mon;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.taldadex.commands.CommandLineProcessor;
import com.taldadex.commands.executor.CommandsCommon;
import com.taldadex.commands.formatter.mon.MonitorCommandFormatter;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MDClientOps;
import com.alrivo.metaRepository.MDRepository;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorModel;
import com.alrivo.runtime.monitor.MonitoringApiQueryHandler;
import com.alrivo.runtime.utils.AppStateMapper;
import com.alrivo.utility.MonitorReportUtility;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.UUID;
import com.alrivo.waction.WactionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MonitorCommandsCommon {

    /**
     * Used only by addComponentBlock, to log JSON parsing problems in adapter entries.
     */
    private static final Logger logger = LogManager.getLogger(MonitorCommandsCommon.class);

    /**
     * The verbose flag becomes the recurse flag for both the application and the server trees.
     * Each sub-block gets its own formatter from getFormatterForType, keyed by the table title,
     * and the result is stacked under that same title. The Kafka and Elasticsearch blocks can
     * return null, and that null is passed to stackData as is.
     */
    public static Object renderBasicMonitorStatus(boolean verbose, Long startTime, Long endTime, Context context, MonitorCommandFormatter formatter, boolean detailView, String formatterType) throws MetaDataRepositoryException {

        formatter.createFormatterForBasicMonBlock();
        MDRepository clientOps = new MDClientOps(HazelcastSingleton.get().getName());
        // getByEntityType returns an untyped set, so only MetaInfo.Flow instances are kept and any
        // other objects are ignored.
        Set<?> mos = clientOps.getByEntityType(EntityType.APPLICATION, context.getSessionID());
        List<MetaInfo.Flow> flowMOs = new ArrayList<>();
        for (Object mo : mos) {
            if (mo instanceof MetaInfo.Flow)
                flowMOs.add((MetaInfo.Flow) mo);
        }
        // The title is both the key for getFormatterForType and the label for stackData, so
        // changing the string affects both.
        String tableTitleOrKey = "Taldadex Applications";
        formatter.stackData(addApplicationsBlock(flowMOs, null, verbose, startTime, endTime, MonitorCommandFormatter.getFormatterForType(tableTitleOrKey, formatterType), context, detailView), tableTitleOrKey);

        // Reuses mos for the server query and applies the same instanceof filtering, this time for
        // MetaInfo.Server.
        mos = clientOps.getByEntityType(EntityType.SERVER, context.getSessionID());
        List<MetaInfo.Server> serverMOs = new ArrayList<>();
        for (Object mo : mos) {
            if (mo instanceof MetaInfo.Server)
                serverMOs.add((MetaInfo.Server) mo);
        }
        tableTitleOrKey = "Taldadex Cluster Nodes";
        formatter.stackData(addServersBlock(serverMOs, verbose, startTime, endTime, context, MonitorCommandFormatter.getFormatterForType(tableTitleOrKey, formatterType)), tableTitleOrKey);

        tableTitleOrKey = "Kafka";
        formatter.stackData(addKafkaBlock(MonitorCommandFormatter.getFormatterForType(tableTitleOrKey, formatterType)), tableTitleOrKey);

        tableTitleOrKey = "ElasticSearch";
        // Passes includeHotThreads as false, so the hot-threads text never appears in the basic
        // status view.
        formatter.stackData(addElasticsearchBlock(MonitorModel.ES_SERVER_UUID, false, MonitorCommandFormatter.getFormatterForType(tableTitleOrKey, formatterType), context), tableTitleOrKey);

        return formatter.getFormatter();
    }

    /**
     * Reads the summary of the fixed Kafka entity, filtered by the Kafka server id, with an empty
     * field list. When there is no summary it returns null without ever creating the Kafka block
     * on the formatter.
     */
    private static Object addKafkaBlock(MonitorCommandFormatter formatter) {
        String[] fields = {};
        Map<String, Object> filter = new HashMap<>();

        filter.put("serverInfo", MonitorModel.KAFKA_SERVER_UUID);
        Map<String, Object> summary = MonitorReportUtility.getEntitySummary(MonitorModel.KAFKA_ENTITY_UUID, fields, filter);

        if (summary == null || summary.isEmpty()) {
            // no Kafka summary record available
            return null;
        } else {
            formatter.createFormatterForKafkaBlock();
            // Adds one row per summary key, in the map's own key iteration order. The rendered
            // array holds the label at [0] and the value at [1].
            for (String name : summary.keySet()) {
                String[] printVals = CommandsCommon.getRenderedValue(name, summary, ".");
                formatter.addData(null, 0, null, printVals, null);
            }
        }

        return formatter.getFormatter();
    }

    /**
     * Unlike the Kafka block, this does not call getEntitySummary locally. It wraps the query in a
     * MonitoringApiQueryHandler and runs it remotely on the first server from getFirstServer,
     * always filtering by the fixed Elasticsearch server id.
     */
    public static Object addElasticsearchBlock(UUID serverID, boolean includeHotThreads, MonitorCommandFormatter formatter, Context context) {
        String[] fields = {};
        Map<String, Object> filter = new HashMap<>();

        filter.put("serverInfo", MonitorModel.ES_SERVER_UUID);
        HazelcastInstance hz = HazelcastSingleton.get();
        Set<Member> srvs = DistributedExecutionManager.getFirstServer(hz);
        // This check sits outside the try block, so the RuntimeException reaches the caller
        // instead of being printed as a "Could not get" message.
        if (srvs.isEmpty()) {
            throw new RuntimeException("No available Node to get Monitor data");
        }

        WactionKey wk = new WactionKey(MonitorModel.ES_ENTITY_UUID, MonitorModel.ES_SERVER_UUID);
        RemoteCall action = new MonitoringApiQueryHandler("Taldadex_Monitor", wk, fields, filter, null, false);


        try {
            // exec yields one result map per target server, and only the first result is read.
            Collection<Map<WactionKey, Map<String, Object>>> manyResults = DistributedExecutionManager.exec(hz, action, srvs);
            if (manyResults.size() != 1) {
            }
            Map<WactionKey, Map<String, Object>> x = manyResults.iterator().next();
            Object hotThreads = null;
            // A non-empty result creates the Elasticsearch block. An empty one only adds the "Not
            // available" message, and the formatter is still returned at the end.
            if (!x.isEmpty()) {
                formatter.createFormatterForElasticSearchBlock();
                for (Map.Entry<WactionKey, Map<String, Object>> xEntry : x.entrySet()) {
                    Map<String, Object> summary = xEntry.getValue();
                    boolean neverAddedAnything = true;
                    // The name and id keys are never shown as rows. The es-hot-threads value is
                    // held back instead of rendered, and when several entries carry it, the last
                    // one seen wins.
                    for (String name : summary.keySet()) {
                        if (name.equalsIgnoreCase("name") || name.equalsIgnoreCase("id"))
                            continue;

                        Object value = summary.get(name);
                        if (name.equalsIgnoreCase("es-hot-threads")) {
                            hotThreads = value;
                            continue;
                        } else {
                            String[] printVals = CommandsCommon.getRenderedValue(name, summary, ".");
                            formatter.addData(null, 0, null, printVals, null);
                            neverAddedAnything = false;
                        }
                    }
                    if (neverAddedAnything) {
                        return null;
                    }
                }
            } else {
                formatter.createMessage("Not available");
            }

            // Hot threads appear only as a trailing free-text line, and only when the caller asks
            // for them.
            if (includeHotThreads && hotThreads != null) {
                formatter.addData(null, 0, null, null, "Hot Threads: " + hotThreads);
            }
        } catch (Exception e) {
            CommandLineProcessor.printfln("Could not get Elasticsearch data: " + e.getMessage(), context.getRenderer());
            return null;
        }

        return formatter.getFormatter();
    }

    /**
     * All servers share one server block and start at depth 0. The recurse flag decides whether
     * their applications and components are listed below them.
     */
    public static Object addServersBlock(List<MetaInfo.Server> serverInfos, boolean recurse, Long startTime, Long endTime, Context context, MonitorCommandFormatter formatter) throws MetaDataRepositoryException {

        formatter.createFormatterForServerBlock();
        for (MetaInfo.Server serverInfo : serverInfos)
            constructServerTree(serverInfo, recurse, startTime, endTime, 0, context, formatter);

        return formatter.getFormatter();
    }

    /**
     * Builds one row of five columns: name, version, memory-free, cpu-rate and uptime. It then
     * optionally descends into children, reusing the same time window. Servers take their name
     * from "name", while every other object type uses "full-name".
     */
    private static void constructServerTree(MetaInfo.MetaObject metaObject, boolean recurse, Long startTime, Long endTime, int depth, Context context, MonitorCommandFormatter formatter) throws MetaDataRepositoryException {
        String[] fields = {};
        Map<String, Object> filter = new HashMap<>();
        if (startTime != null)
            filter.put("start-time", startTime);
        if (endTime != null)
            filter.put("end-time", endTime);

        Map<String, Object> values = MonitorReportUtility.getEntitySummary(metaObject.uuid, fields, filter);

        // After the "not ready" message, the server block is created again so that rows for later
        // objects have a block to go into. Nothing below this object is visited.
        if (values == null) {
            formatter.createMessage(metaObject.name + " - data not ready yet");
            formatter.createFormatterForServerBlock();
            return;
        }

        List<String[]> serverDataList = new ArrayList<>();
        String[] name = EntityType.SERVER.equals(metaObject.type) ? CommandsCommon.getRenderedValue("name", values, "?") : CommandsCommon.getRenderedValue("full-name", values, "?");
        serverDataList.add(name);

        String[] version = CommandsCommon.getRenderedValue("version", values, "");
        serverDataList.add(version);

        String[] memFree = CommandsCommon.getRenderedValue("memory-free", values, "");
        serverDataList.add(memFree);

        String[] cpu = CommandsCommon.getRenderedValue("cpu-rate", values, "");
        serverDataList.add(cpu);

        String[] uptime = CommandsCommon.getRenderedValue("uptime", values, "");
        serverDataList.add(uptime);

        formatter.addData(serverDataList, depth, metaObject, null, null);

        MDRepository clientOps = new MDClientOps(HazelcastSingleton.get().getName());
        if (recurse) {
            // For a Flow, every child of every object type is looked up by UUID in the session.
            // Children that resolve to null are skipped, and the rest are rendered with the same
            // server columns.
            if (metaObject instanceof MetaInfo.Flow) {
                MetaInfo.Flow flowMo = (MetaInfo.Flow) metaObject;
                for (EntityType et : flowMo.getObjectTypes()) {
                    for (UUID u : flowMo.getObjects(et)) {
                        MetaInfo.MetaObject childMO = clientOps.getMetaObjectByUUID(u, context.getSessionID());
                        if (childMO != null)
                            constructServerTree(childMO, recurse, startTime, endTime, depth + 1, context, formatter);
                    }
                }
            } else if (metaObject instanceof MetaInfo.Server) {
                MetaInfo.Server serverMo = (MetaInfo.Server) metaObject;
                Map<String, List<MetaInfo.MetaObject>> m = serverMo.getCurrentObjects();
                for (String keyStr : m.keySet()) {
                    List<MetaInfo.MetaObject> mos = m.get(keyStr);
                    for (MetaInfo.MetaObject childMO : mos) {
                        if (childMO instanceof MetaInfo.Flow && childMO.type == EntityType.APPLICATION) {
                            constructServerTree(childMO, recurse, startTime, endTime, depth + 1, context, formatter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps one application in a list and delegates, so verbose acts as the recurse flag here too.
     */
    public static Object addApplicationBlock(MetaInfo.Flow applicationInfo, MetaInfo.Server serverInfo, boolean verbose, Long startTime, Long endTime, MonitorCommandFormatter formatter, Context context, boolean detailedView) throws MetaDataRepositoryException {
        List<MetaInfo.Flow> flowInfos = new ArrayList<>();
        flowInfos.add(applicationInfo);
        return addApplicationsBlock(flowInfos, serverInfo, verbose, startTime, endTime, formatter, context, detailedView);
    }

    /**
     * When not in detailed view, internal applications are removed by way of a HashSet. As a
     * result, duplicates collapse and the caller's list order is not kept.
     */
    private static Object addApplicationsBlock(List<MetaInfo.Flow> flowInfos, MetaInfo.Server serverInfo, boolean recurse, Long startTime, Long endTime, MonitorCommandFormatter formatter, Context context, boolean detailedView) throws MetaDataRepositoryException {
        if (!detailedView) {
            flowInfos = new LinkedList<>(Utility.removeInternalApplications(new HashSet<>(flowInfos)));
        }
        // When nothing is left after filtering, only the "No applications" message is produced and
        // no application block is created.
        if (flowInfos.isEmpty()) {
            formatter.createMessage("No applications");
            return formatter.getFormatter();
        }
        formatter.createFormatterForApplicationBlock();
        for (MetaInfo.MetaObject flowInfo : flowInfos) {
            // Adhoc flows are never listed.
            if (flowInfo.getMetaInfoStatus().isAdhoc()) {
                continue;
            }
            addApplicationTree(formatter, flowInfo, serverInfo, recurse, startTime, endTime, 0, context);
        }
        return formatter.getFormatter();
    }

    /**
     * When serverInfo is given, it is added to the filter, so every row in this tree shows that
     * server's figures. A row has seven columns: full-name, status, rate, source-rate, cpu-rate,
     * num-servers and latest-activity.
     */
    private static void addApplicationTree(MonitorCommandFormatter formatter, MetaInfo.MetaObject metaObject, MetaInfo.Server serverInfo, boolean recurse, Long startTime, Long endTime, int depth, Context context) throws MetaDataRepositoryException {
        String[] fields = {};
        Map<String, Object> filter = new HashMap<>();
        if (serverInfo != null)
            filter.put("serverInfo", serverInfo.uuid);
        if (startTime != null)
            filter.put("start-time", startTime);
        if (endTime != null)
            filter.put("end-time", endTime);

        Map<String, Object> values = MonitorReportUtility.getEntitySummary(metaObject.uuid, fields, filter);

        if (values == null) {
            formatter.createMessage(metaObject.name + " - data not ready yet");
            formatter.createFormatterForApplicationBlock();
            return;
        }

        List<String[]> applicationDataList = new ArrayList<>();
        String[] name = CommandsCommon.getRenderedValue("full-name", values, "?");
        applicationDataList.add(name);

        String[] status = CommandsCommon.getRenderedValue("status", values, "-");
        // show crash as its mapped final state
        if (status[1].equalsIgnoreCase(MetaInfo.StatusInfo.Status.CRASH.name())) {
            status[1] = AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name());
        }
        applicationDataList.add(status);

        String[] rate = CommandsCommon.getRenderedValue("rate", values, "0");
        applicationDataList.add(rate);

        String[] sourceRate = CommandsCommon.getRenderedValue("source-rate", values, "0");
        applicationDataList.add(sourceRate);

        String[] cpu = CommandsCommon.getRenderedValue("cpu-rate", values, "");
        applicationDataList.add(cpu);

        String[] nodes = CommandsCommon.getRenderedValue("num-servers", values, ".");
        applicationDataList.add(nodes);

        String[] activity = CommandsCommon.getRenderedValue("latest-activity", values, "");
        applicationDataList.add(activity);
        formatter.addData(applicationDataList, depth, metaObject, null, null);

        MDRepository clientOps = new MDClientOps(HazelcastSingleton.get().getName());
        if (recurse) {
            if (metaObject instanceof MetaInfo.Flow) {
                MetaInfo.Flow flowMo = (MetaInfo.Flow) metaObject;
                // Children are grouped in the order given by EntityType.orderOfMonitorableTypes
                // and sorted by name within each type. String.compareTo is case-sensitive, so
                // "Zeta" comes before "alpha".
                for (EntityType et : EntityType.orderOfMonitorableTypes) {
                    List<MetaInfo.MetaObject> mosToBeSorted = new ArrayList<>();
                    for (UUID u : flowMo.getObjects(et)) {
                        MetaInfo.MetaObject childMO = clientOps.getMetaObjectByUUID(u, context.getSessionID());
                        if (childMO != null) {
                            mosToBeSorted.add(childMO);
                        }
                    }
                    Collections.sort(mosToBeSorted, (mo1, mo2) -> mo1.name.compareTo(mo2.name));
                    for (MetaInfo.MetaObject childMO : mosToBeSorted) {
                        if (childMO != null) {
                            addApplicationTree(formatter, childMO, serverInfo, recurse, startTime, endTime, depth + 1, context);
                        }
                    }
                }
            } else if (metaObject instanceof MetaInfo.Server) {
                MetaInfo.Server serverMo = (MetaInfo.Server) metaObject;
                Map<String, List<MetaInfo.MetaObject>> m = serverMo.getCurrentObjects();
                for (String keyStr : m.keySet()) {
                    List<MetaInfo.MetaObject> mos = m.get(keyStr);
                    for (MetaInfo.MetaObject childMO : mos) {
                        addApplicationTree(formatter, childMO, serverInfo, recurse, startTime, endTime, depth + 1, context);
                    }
                }
            }
        }
    }

    /**
     * Requests the "most-recent-data" field and renders nine checkpoint metrics as separate rows,
     * always in the same fixed order. When the summary is null, only a message is produced and the
     * checkpoint block is never created.
     */
    public static Object renderCheckpointBlock(MetaInfo.MetaObject componentInfo, MetaInfo.Server serverInfo, Long startTime, Long endTime, MonitorCommandFormatter formatter) {
        String[] fields = new String[]{"most-recent-data"};
        Map<String, Object> filter = new HashMap<>();
        if (serverInfo != null)
            filter.put("serverInfo", serverInfo.uuid);
        if (startTime != null)
            filter.put("start-time", startTime);
        if (endTime != null)
            filter.put("end-time", endTime);

        Map<String, Object> values = MonitorReportUtility.getEntitySummary(componentInfo.uuid, fields, filter);
        if (values == null) {
            formatter.createMessage(componentInfo.name + " - data not ready yet");
            return formatter.getFormatter();
        }

        formatter.createFormatterForCheckpointBlock();
        // Counters are given "0" as the third argument, while times and the status are given
        // "N/A".
        Object[] humanizedData = CommandsCommon.getRenderedValue(MonitorEvent.Type.NUM_OF_CHECKPOINTS_INJECTED.getDatumName(), values, "0");
        formatter.addData(null, 0, componentInfo, humanizedData, null);

        humanizedData = CommandsCommon.getRenderedValue(MonitorEvent.Type.NUM_OF_CHECKPOINTS_RECORDED.getDatumName(), values, "0");
        formatter.addData(null, 0, componentInfo, humanizedData, null);

        humanizedData = CommandsCommon.getRenderedValue(MonitorEvent.Type.LAST_CHECKPOINT_TIME.getDatumName(), values, "N/A");
        formatter.addData(null, 0, componentInfo, humanizedData, null);

        humanizedData = CommandsCommon.getRenderedValue(MonitorEvent.Type.TIME_TAKEN_FOR_LAST_CHECKPOINT.getDatumName(), values, "N/A");
        formatter.addData(null, 0, componentInfo, humanizedData, null);

        humanizedData = CommandsCommon.getRenderedValue(MonitorEvent.Type.NUM_OF_LATE_CHECKPOINTS_INJECTED.getDatumName(), values, "0");
        formatter.addData(null, 0, componentInfo, humanizedData, null);

        humanizedData = CommandsCommon.getRenderedValue(MonitorEvent.Type.NUM_OF_LATE_CHECKPOINTS_RECORDED.getDatumName(), values, "0");
        formatter.addData(null, 0, componentInfo, humanizedData, null);

        humanizedData = CommandsCommon.getRenderedValue(MonitorEvent.Type.LAST_LATE_CHECKPOINT_TIME.getDatumName(), values, "N/A");
        formatter.addData(null, 0, componentInfo, humanizedData, null);

        humanizedData = CommandsCommon.getRenderedValue(MonitorEvent.Type.TIME_TAKEN_FOR_LAST_LATE_CHECKPOINT.getDatumName(), values, "N/A");
        formatter.addData(null, 0, componentInfo, humanizedData, null);

        humanizedData = CommandsCommon.getRenderedValue(MonitorEvent.Type.CHECKPOINT_STATUS.getDatumName(), values, "N/A");
        formatter.addData(null, 0, componentInfo, humanizedData, null);

        return formatter.getFormatter();
    }

    /**
     * The types argument is a comma-separated list that is passed on as the
     * most-recent-data-fields filter. Rows come from the most-recent-data map, with keys sorted
     * without regard to case. Comments are printed last, and the adapter entries are expanded from
     * per-server JSON.
     */
    public static Object addComponentBlock(MetaInfo.MetaObject componentInfo, MetaInfo.Server serverInfo, Long startTime, Long endTime, String types, boolean isExportFlag, MonitorCommandFormatter formatter, boolean detailView) {
        String[] fields = new String[]{"most-recent-data"};
        Map<String, Object> filter = new HashMap<>();
        if (serverInfo != null) {
            filter.put("serverInfo", serverInfo.uuid);
        }
        if (startTime != null) {
            filter.put("start-time", startTime);
        }
        if (endTime != null) {
            filter.put("end-time", endTime);
        }
        if (types != null && !types.isEmpty()) {
            filter.put("most-recent-data-fields", types);
        }

        Map<String, Object> values = MonitorReportUtility.getEntitySummary(componentInfo.uuid, fields, filter);
        if (values == null) {
            formatter.createMessage(componentInfo.name + " - data not ready yet");
            return formatter.getFormatter();
        }

        formatter.createFormatterForComponentBlock();
        Map<String, Object> mostRecent = (Map<String, Object>) values.get("most-recent-data");
        // types is uppercased and split on plain commas, so "rate,nodes" includes NODES but "rate,
        // nodes" does not, because of the leading space. Putting num-servers into mostRecent lets
        // it be sorted and rendered along with the other entries.
        if (types == null || types.isEmpty() || Arrays.asList(types.toUpperCase().split(",")).contains("NODES")) {
            String[] nodes = CommandsCommon.getRenderedValue("num-servers", values, ".");
            if (nodes != null) {
                mostRecent.put(nodes[0], nodes[1]);
            }
        }
        String comments = null;
        Set<Map.Entry<String, Object>> entries = mostRecent.entrySet();
        List<Map.Entry<String, Object>> sortedEntries = new ArrayList<>(entries);
        // Keys are uppercased before comparing, so "lag-rate" sorts before "Rate", because
        // "LAG-RATE" is less than "RATE".
        sortedEntries.sort(new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
                return o1.getKey().toUpperCase().compareTo(o2.getKey().toUpperCase());
            }
        });

        for (Map.Entry<String, Object> entry : sortedEntries) {
            if (!detailView && (entry.getKey().equals("lag-report") || entry.getKey().equals("lag-rate"))
                    || entry.getKey().equals("lag-end2end") || entry.getKey().equals("lag-report-json") || entry.getKey().equals("cpu-thread"))
                continue;
            // Comments are held back and added as the final free-text line.
            if (entry.getKey().equals("comments")) {
                comments = entry.getValue().toString();
                continue;
            }
            // Adapter detail is shown only when exporting.
            if ((entry.getKey().equals(MonitorEvent.Type.ADAPTER_DETAIL.getDatumName())) && !isExportFlag)
                continue;
            String value = entry.getValue().toString();
            // ADAPTER_BASIC, and ADAPTER_DETAIL when exporting, hold JSON keyed by server name and
            // take the else branch. Every other key is rendered directly from the summary values.
            if (!entry.getKey().equals(MonitorEvent.Type.ADAPTER_BASIC.getDatumName()) && !(entry.getKey().equals(MonitorEvent.Type.ADAPTER_DETAIL.getDatumName()) && isExportFlag)) {
                Object[] humanizedData = CommandsCommon.getRenderedValue(entry.getKey(), values, ".");
                formatter.addData(null, 0, componentInfo, humanizedData, null);
            } else {
                String errorMsg = "Error in processing json for event type " + entry.getKey();
                JSONObject jObject = null;
                try {
                    // An adapter entry that cannot be parsed is logged and skipped, and the
                    // remaining entries are still rendered.
                    jObject = new JSONObject(value);
                } catch (JSONException e) {
                    logger.error(errorMsg + ". Cause" + ": " + e.getMessage());
                    continue;
                }
                // Regroups the data from server -> event -> value into event -> "{ server: value
                // }". For example, {"s1":{"e":"5"}} becomes e -> "{ s1: 5 }", and the same event
                // type from each further server is passed again to insertOrAppendValueInJSON.
                Iterator<?> keys = jObject.keys();
                JSONObject modifiedEventJson = new JSONObject();
                try {
                    while (keys.hasNext()) {
                        String serverName = (String) keys.next();
                        JSONObject eventJson = jObject.getJSONObject(serverName);
                        Iterator<?> eventKeys = eventJson.keys();
                        while (eventKeys.hasNext()) {
                            String eventType = (String) eventKeys.next();
                            Utility.insertOrAppendValueInJSON(modifiedEventJson, eventType, "{ " + serverName + ": " + eventJson.getString(eventType) + " }");
                        }
                    }
                } catch (JSONException e) {
                    logger.info(errorMsg + ". Cause" + ": " + e.getMessage());
                    modifiedEventJson = jObject;
                }

                // Each event type becomes its own row, with the regrouped JSON text passed as the
                // third argument to getRenderedValue.
                Iterator<?> eventKeys = modifiedEventJson.keys();
                while (eventKeys.hasNext()) {
                    String eventType = (String) eventKeys.next();
                    try {
                        String eventValue = modifiedEventJson.getString(eventType);
                        Object[] humanizedData = CommandsCommon.getRenderedValue(eventType, values, eventValue);
                        formatter.addData(null, 0, componentInfo, humanizedData, null);
                    } catch (JSONException e) {
                        logger.error(errorMsg + ". Cause" + ": " + e.getMessage());
                    }
                }

            }
        }
        // Runs after the loop, so comments always follow every metric row.
        if (comments != null) {
            formatter.addData(null, 0, componentInfo, null, "Comments:\n" + comments);
        }
        return formatter.getFormatter();
    }
}
