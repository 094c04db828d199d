/*
 * Matches monitoring events against system alert rules from the metadata cache and builds one map
 * of alert details per match, keyed by fixed strings such as value, alertUUID and entityName. In
 * the batch path, joinAlertOnMonitorBatchEvent stores the batch in the static currentBatch and
 * returns every match. isAlertRequiredForMatchedAlerts must run after it, because it filters those
 * maps through the shared evaluator and then records the batch in a Hazelcast acknowledgement map
 * taken from currentBatch. The single-event joins keep only the first matching rule, and all three
 * joins share hasAlertMatched. getAlertText turns a finished map into message text, optionally
 * wrapped in a template or replaced by a licensed provider.
 */
package com.alrivo.runtime.monitor;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.hazelcast.core.IMap;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MDLocalCache;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.utils.AppStateMapper;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.UUID;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;
import org.reflections.Reflections;

public class AlertMonitoringEvent {
    private static final Logger logger = LogManager.getLogger(AlertMonitoringEvent.class);
    /**
     * One evaluator instance is shared by every call that decides whether a matched alert must be
     * sent.
     */
    private static final AlertMonitoringEventEvaluator eventEvaluator = new AlertMonitoringEventEvaluator();
    /**
     * Name of the cluster-wide Hazelcast map that holds, per server UUID, the timestamp of the
     * last batch whose alerts were evaluated.
     */
    private static final String BATCH_ACKNOWLEDGEMENT_MAP = "#NodeBatchAcknowledgementMap";
    /**
     * A single static field shared by all callers: it is set by joinAlertOnMonitorBatchEvent and
     * read by isAlertRequiredForMatchedAlerts, which therefore works on whichever batch was joined
     * last.
     */
    private static MonitorBatchEvent currentBatch;
    /**
     * Lets the evaluator resolve an alert map back to its rule through the alertUUID key; a
     * repository failure is logged by alertName and yields null.
     */
    private static final Function<Map<String, Object>, MetaInfo.SysAlertRule> getAlertEvent = (event) -> {
        try {
            return (MetaInfo.SysAlertRule) MDLocalCache.getInstance().getMetaObjectByUUID(new UUID(String.valueOf(event.get("alertUUID"))));
        } catch (MetaDataRepositoryException ex) {
            logger.error("Cannot find the alert rule " + event.get("alertName") + " to send the alert.");
            return null;
        }
    };

    /**
     * Returns one map per matching pair of event and rule, so one event can yield several alerts.
     * Unlike the single-event joins it does not stop at the first match.
     */
    public static ArrayList<HashMap> joinAlertOnMonitorBatchEvent(MonitorBatchEvent event) throws MetaDataRepositoryException {
        // Stored before matching because isAlertRequiredForMatchedAlerts later takes the server
        // and timestamp for the acknowledgement from this batch.
        currentBatch = event;
        MetaInfo.SysAlertRule alertRule;
        ArrayList<HashMap> matchedAlerts = new ArrayList<>();
        // Fetched once per batch with the current security token and reused for every event in it.
        Set<MetaInfo.SysAlertRule> alertRules = (Set<MetaInfo.SysAlertRule>) MDLocalCache.getInstance().getByEntityType(EntityType.SYSALERTRULE, WASecurityManager.get().getTOKEN());
        if (alertRules == null && logger.isDebugEnabled()) {
            logger.debug("\n-------->No Active AlertRules");
        }
        UUID uuid;
        for (MonitorEvent monitorEvent : event.events) {
            try {
                uuid = new UUID(monitorEvent.getEntityID());
                MetaInfo.MetaObject obj = MDLocalCache.getInstance().getMetaObjectByUUID(uuid);
                // An event whose entity is not in the cache is skipped, unless it is the server
                // rollup, which has no metadata object and so goes on with obj null.
                if (obj == null && !uuid.equals(MonitorEvent.RollupUUID)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("\n-------->No Object Found for ").append(uuid).append(" Or is a rollup, hence ignoring"));
                    }
                } else {
                    for (MetaInfo.SysAlertRule aAlertRule : alertRules) {
                        alertRule = aAlertRule;

                        // A rule is used only if it is not dropped, is enabled and hasAlertMatched
                        // accepts it for this event.
                        if (!(alertRule.getMetaInfoStatus().isDropped() ||
                                !alertRule.isEnabled ||
                                !hasAlertMatched(alertRule, obj, monitorEvent))) {
                            HashMap node = new HashMap();
                            // Stored as a string, which isAlertRequiredForMatchedAlerts relies on
                            // when it casts value back to String.
                            node.put("value", monitorEvent.getValue().toString());
                            if (logger.isDebugEnabled()) {
                                logger.debug(new StringBuilder("\n-------->MATCH FOUND : ").append(obj == null ? "SERVER_ROLLUP" : obj.getFQN()).append(" Matches ").append(alertRule.getFQN()));
                            }
                            if (alertRule.isEnabled) {
                                // Rollup events get the fixed name SERVER_ROLLUP because obj is
                                // null for them.
                                String entityName = uuid.equals(MonitorEvent.RollupUUID) ? "SERVER_ROLLUP" : obj.getFQN();
                                node.put("entityName", entityName);
                                node.put("eventType", alertRule.getEventType());
                                node.put("alertID", alertRule.getFQN());
                                node.put("alertUUID", alertRule.uuid.toString());
                                node.put("alertName", alertRule.getName());
                                node.put("comparator", alertRule.getComparator().name());
                                node.put("alertValue", alertRule.getAlertValue());
                                node.put("alertInterval", alertRule.getAlertInterval().toHumanReadable());
                                node.put("alertType", alertRule.getAlertType().name());
                                node.put("toAddress", alertRule.toAddress);
                                if (alertRule.alertMessage != null) {
                                    node.put("alertMessage", alertRule.alertMessage);
                                }
                                // appName is added only for events tied to a real object whose
                                // current application is known.
                                if (obj != null) {
                                    MetaInfo.Flow app = obj.getCurrentApp();
                                    if (app != null) {
                                        node.put("appName", app.getFullName());
                                    }
                                }
                                if (logger.isDebugEnabled()) {
                                    logger.debug(new StringBuilder("\n-------->Enriched Event: ").append(node));
                                }
                                matchedAlerts.add(node);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("Could not get Alert Rule due to bad node: " + event.toString(), e);
            }
        }

        return matchedAlerts;
    }

    /**
     * Returns a map holding the event's value; alert keys are added only when a rule matches, so
     * callers can tell a match by keys such as alertUUID. Only the first matching rule in the
     * set's iteration order is used.
     */
    public static Map<String, Object> joinAlertOnEvent(MonitorEvent event) {
        HashMap<String, Object> node = new HashMap<>();
        MetaInfo.SysAlertRule alertRule;
        try {
            //GETTING FIRST MATCHING ALERT
            alertRule = null;
            node.put("value", event.getValue().toString());
            UUID uuid = new UUID(event.getEntityID());
            MetaInfo.MetaObject obj = MDLocalCache.getInstance().getMetaObjectByUUID(uuid);
            if (obj == null && !uuid.equals(MonitorEvent.RollupUUID)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("\n-------->No Object Found for ").append(uuid).append(" Or is a rollup, hence ignoring"));
                }
            } else {
                Set<MetaInfo.SysAlertRule> alertRules = (Set<MetaInfo.SysAlertRule>) MDLocalCache.getInstance().getByEntityType(EntityType.SYSALERTRULE, WASecurityManager.get().getTOKEN());
                if (alertRules == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("\n-------->No Active AlertRules");
                    }
                } else {
                    for (MetaInfo.SysAlertRule aAlertRule : alertRules) {
                        alertRule = aAlertRule;

                        if (!(alertRule.getMetaInfoStatus().isDropped() ||
                                !alertRule.isEnabled ||
                                !hasAlertMatched(alertRule, obj, event))) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(new StringBuilder("\n-------->MATCH FOUND : ").append(obj == null ? "SERVER_ROLLUP" : obj.getFQN()).append(" Matches ").append(alertRule.getFQN()));
                            }
                            break;
                        } else {
                            // Clearing the variable on each miss leaves it null after a loop that
                            // ends without a break, which is how the check below knows nothing
                            // matched.
                            alertRule = null;
                        }
                    }
                    if (alertRule != null && alertRule.isEnabled) {
                        String entityName = uuid.equals(MonitorEvent.RollupUUID) ? "SERVER_ROLLUP" : obj.getFQN();
                        node.put("entityName", entityName);
                        node.put("eventType", alertRule.getEventType());
                        node.put("alertID", alertRule.getFQN());
                        node.put("alertUUID", alertRule.uuid.toString());
                        node.put("alertName", alertRule.getName());
                        node.put("comparator", alertRule.getComparator().name());
                        node.put("alertValue", alertRule.getAlertValue());
                        node.put("alertInterval", alertRule.getAlertInterval().toHumanReadable());
                        node.put("alertType", alertRule.getAlertType().name());
                        node.put("toAddress", alertRule.toAddress);
                        if (alertRule.alertMessage != null) {
                            node.put("alertMessage", alertRule.alertMessage);
                        }
                        if (obj != null) {
                            MetaInfo.Flow app = obj.getCurrentApp();
                            if (app != null) {
                                node.put("appName", app.getFullName());
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug(new StringBuilder("\n-------->Enriched Event: ").append(node));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the partly filled map is returned instead of an exception.
            logger.warn("Could not get Alert Rule due to bad node: " + event.toString(), e);
        }
        return node;
    }

    /**
     * Like joinAlertOnEvent, but only APPMANAGER rules are considered and no appName is added. The
     * early returns give back a map holding only the value.
     */
    public static Map<String, Object> joinAppManagerAlertOnEvent(MonitorEvent event) {
        HashMap node = new HashMap();
        MetaInfo.SysAlertRule alertRule;
        try {
            //GETTING FIRST MATCHING ALERT
            alertRule = null;
            node.put("value", event.getValue().toString());
            UUID uuid = new UUID(event.getEntityID());
            MetaInfo.MetaObject obj = MDLocalCache.getInstance().getMetaObjectByUUID(uuid);
            if (obj == null && !uuid.equals(MonitorEvent.RollupUUID)) {
                logger.debug(() -> new StringBuilder("\n-------->No Object Found for ").append(uuid).append(" Or is a rollup, hence ignoring"));
                return node;
            }
            Set<MetaInfo.SysAlertRule> alertRules = (Set<MetaInfo.SysAlertRule>) MDLocalCache.getInstance().getByEntityType(EntityType.SYSALERTRULE, WASecurityManager.get().getTOKEN());
            if (alertRules == null) {
                logger.debug("\n-------->No Active AlertRules");
                return node;
            }
            for (MetaInfo.SysAlertRule aAlertRule : alertRules) {
                alertRule = aAlertRule;

                if (!(alertRule.getMetaInfoStatus().isDropped() ||
                        !alertRule.isEnabled ||
                        alertRule.getAlertType() != MetaInfo.SysAlertRule.ALERT_TYPE.APPMANAGER ||
                        !hasAlertMatched(alertRule, obj, event))) {
                    // The lambda captures aAlertRule because alertRule is reassigned in the loop
                    // and cannot be captured. The lambdas defer building these strings until debug
                    // logging is on.
                    logger.debug(() -> new StringBuilder("\n-------->MATCH FOUND : ").append(obj == null ? "SERVER_ROLLUP" : obj.getFQN()).append(" Matches ").append(aAlertRule.getFQN()));
                    break;
                } else {
                    alertRule = null;
                }
            }
            if (alertRule != null && alertRule.isEnabled) {
                String entityName = uuid.equals(MonitorEvent.RollupUUID) ? "SERVER_ROLLUP" : obj.getFQN();
                node.put("entityName", entityName);
                node.put("eventType", alertRule.getEventType());
                node.put("alertID", alertRule.getFQN());
                node.put("alertUUID", alertRule.uuid.toString());
                node.put("alertName", alertRule.getName());
                node.put("comparator", alertRule.getComparator().name());
                node.put("alertValue", alertRule.getAlertValue());
                node.put("alertInterval", alertRule.getAlertInterval().toHumanReadable());
                node.put("alertType", alertRule.getAlertType().name());
                node.put("toAddress", alertRule.toAddress);
                if (alertRule.alertMessage != null) {
                    node.put("alertMessage", alertRule.alertMessage);
                }
                logger.debug(() -> new StringBuilder("\n-------->Enriched Event: ").append(node));
            }
        } catch (Exception e) {
            logger.warn("Could not get Alert Rule due to bad node: " + event.toString(), e);
        }
        return node;
    }

    /**
     * The SERVER_ROLLUP rule matches the rollup entity by event type alone. Every other rule needs
     * the object FQN to match the rule's object name as a regular expression, plus the same event
     * type. For a non-rollup rule a null obj never matches.
     */
    private static boolean hasAlertMatched(MetaInfo.SysAlertRule alertRule, MetaInfo.MetaObject obj, MonitorEvent node) {
        UUID uuid = new UUID(node.getEntityID());
        if (alertRule.getObjectName().equalsIgnoreCase("SERVER_ROLLUP") &&
                uuid.equals(MonitorEvent.RollupUUID)) {
            return alertRule.getEventType().equalsIgnoreCase(node.getType().toString());
        }
        if (obj == null) {
            return false;
        }
        // String.matches must match the whole FQN, so an object name of app1 does not match
        // ns.app1, while .*app1 does.
        boolean alertObjNameAndTypeMatches = obj.getFQN().matches(alertRule.getObjectName())
                && alertRule.getEventType().equalsIgnoreCase(node.getType().toString());
        // For status changes whose name and type already match, two alert values narrow the match
        // to the event text. The HALT value needs Current Status : HALT in the event value, and
        // the value built from the mapped final state of CRASH needs Current Status : CRASH. Any
        // other alert value keeps the name-and-type result. This event type check is
        // case-sensitive, unlike the one above.
        if (alertObjNameAndTypeMatches && alertRule.getEventType().equals("STATUS_CHANGE")) {
            String alertValue = alertRule.getAlertValue();
            String haltStatusStr = "Current Status : HALT";
            String terminateStatusStr = "Current Status : " + AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name());
            if (haltStatusStr.equalsIgnoreCase(alertValue)) {
                return (node.getValue() != null) && (node.getValue().toString().indexOf("Current Status : HALT") != -1);
            } else if (terminateStatusStr.equalsIgnoreCase(alertValue)) {
                return (node.getValue() != null) && (node.getValue().toString().indexOf("Current Status : CRASH") != -1);
            } else {
                return alertObjNameAndTypeMatches;
            }
        } else {
            return alertObjNameAndTypeMatches;
        }
    }

    /**
     * Filters the list in place and returns the same list. Rejected alerts are removed through the
     * iterator, which avoids the ConcurrentModificationException a direct list remove would raise
     * during iteration.
     */
    public static ArrayList<HashMap> isAlertRequiredForMatchedAlerts(ArrayList<HashMap> matchedAlerts) {
        Iterator<HashMap> iter = matchedAlerts.iterator();
        while (iter.hasNext()) {
            HashMap alertEvent = iter.next();
            try {
                if (!eventEvaluator.isAlertRequired(alertEvent, getAlertEvent))
                    iter.remove();
            } catch (Exception e) {
                String Statusvalues = (String) alertEvent.get("value");
                Statusvalues = Statusvalues.replace("CRASH", AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name()));
                alertEvent.put("value", Statusvalues);
                logger.debug("Cannot parse the event value " + alertEvent + " to send the alert.");
            }
        }

        {
            // Runs even when every alert was removed, so the acknowledgement marks that the batch
            // was processed, not that alerts were sent.
            IMap<UUID, BatchAcknowledgementEvent> batchAcknowledgementMap =
                    HazelcastSingleton.get().getMap(BATCH_ACKNOWLEDGEMENT_MAP);

            UUID batchServerUUID = null;
            // The batch's server is the server ID of the first event not from the rollup; if every
            // event is a rollup, nothing is recorded.
            for (MonitorEvent event : currentBatch.events) {
                if (!event.getServerID().equals(MonitorEvent.RollupUUID)) {
                    batchServerUUID = event.getServerID();
                    break;
                }
            }

            Long batchTimestamp = currentBatch.timeStamp;
            if (batchAcknowledgementMap != null && batchServerUUID != null) {
                // put replaces the previous entry for the server, so the map keeps only the latest
                // batch timestamp per server.
                batchAcknowledgementMap.put(batchServerUUID, new BatchAcknowledgementEvent(batchServerUUID, batchTimestamp));
            }
        }
        return matchedAlerts;
    }

    /**
     * Any evaluator exception is logged and reported as false, so a value that cannot be parsed
     * suppresses the alert here, whereas the batch path keeps it.
     */
    public static Boolean isAlertRequired(Map<String, Object> event) {

        Boolean isAlertRequired = false;

            try {
                isAlertRequired = eventEvaluator.isAlertRequired(event, getAlertEvent);
            } catch (Exception e) {
                logger.error("Cannot parse the event value " + event + " to send the alert.");
            }
        return isAlertRequired;
    }

    /**
     * Uses the rule's own alertMessage if present, otherwise generated text, and turns newlines
     * into <br /> for HTML. Email alerts are then wrapped in the alert.template.twig classpath
     * template with ALERT_BODY and ALERT_NAME. If loading the template raises an IOException, the
     * unwrapped body is kept.
     */
    public static String getAlertText(Map<String, Object> event) throws Exception {
        String body = null;
        if (event.get("alertMessage") != null) {
            body = String.valueOf(event.get("alertMessage"));
        } else {
            body = getAlertTextFromNode(event);
        }
        body=body.replace("\n","<br />");

        if (String.valueOf(event.get("alertType")).equalsIgnoreCase("EMAIL")) {
            try {
                URL url = Resources.getResource("alert.template.twig");
                String templateString = Resources.toString(url, Charsets.UTF_8);
                JtwigTemplate template = JtwigTemplate.inlineTemplate(templateString);
                JtwigModel model = JtwigModel.newModel();
                model.with("ALERT_BODY", body);
                model.with("ALERT_NAME", String.valueOf(event.get("alertName")));
                body = template.render(model);
            } catch (IOException e) {
                logger.warn("Template could not be loaded..", e);
            }

        }

        // Under this license the text may be replaced by a provider class found by a classpath
        // scan; only the class with the exact name below, ignoring case, is used.
        if (LicenseManager.get().isADSDataProductLicense()) {
            String alertName = String.valueOf(event.get("alertName"));
            String emailbody;
            String servicename = null;
            // The service name is the data of the first contact mechanism of type servicename on
            // the Global saasadmin user, and stays null if there is none.
            MetaInfo.User saasadminuser = (MetaInfo.User) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.USER, "Global", "saasadmin", null, WASecurityManager.get().getTOKEN());
            if (saasadminuser != null && saasadminuser.getContactMechanisms() != null) {
                for (MetaInfo.ContactMechanism cm : saasadminuser.getContactMechanisms()) {
                    if (cm.getType() == MetaInfo.ContactMechanism.ContactType.servicename) {
                            servicename = cm.getData();
                            break;
                    }
                }
            }

            Reflections taldadexReflections = new Reflections("com.taldadex.ads.notification");
            Set<Class<? extends SubjectAndBodyForEmailAlert>> classes = new HashSet<>();
            classes.addAll(taldadexReflections.getSubTypesOf(SubjectAndBodyForEmailAlert.class));
            for (Class<? extends SubjectAndBodyForEmailAlert> reflectedClass : classes) {
                try {
                    if (reflectedClass.getName().equalsIgnoreCase("com.taldadex.ads.notification.AlertManagerContentProvider")) {
                        SubjectAndBodyForEmailAlert obj = (SubjectAndBodyForEmailAlert) reflectedClass.newInstance();
                        if (obj == null) {
                            logger.error("Reflection is not working as expected for : " + reflectedClass.getName());
                        } else {
                            String appName = (String) event.get("appName");
                            // The provider receives the security token, alert name, app name and
                            // service name; appName is absent for rollup alerts and for APPMANAGER
                            // joins.
                            emailbody = obj.getSubjectAndBodyForSolutionAlerts(WASecurityManager.get().getTOKEN(), alertName, appName, servicename, null).getBody();
                            emailbody=emailbody.replace("\n","<br />");
                            // A non-empty provider body replaces the whole body, including any
                            // template wrapping. The method returns after the first provider that
                            // could be created, even if its body was empty.
                            if (emailbody != null && !emailbody.isEmpty()) {
                                body = emailbody;
                            }
                            return body;
                        }
                    }
                } catch (Exception ex) {
                    // A failing provider is logged and the scan moves to the next class; if none
                    // returns, the body built above is returned.
                    logger.error("Taldadex extension module " + reflectedClass.getName() + " cannot be called", ex);
                }
            }
        }
        return body;
    }


    private static String getAlertTextFromNode(Map<String, Object> event) {
        String metric;
        String operation;
        // Threshold alerts use renderedValue, while status changes switch to value below;
        // String.valueOf turns a missing key into the text null.
        String value = String.valueOf(event.get("renderedValue"));
        // Status changes are described per application, splitting the entity FQN into the name and
        // the namespace through Utility.
        if (String.valueOf(event.get("eventType")).equalsIgnoreCase("STATUS_CHANGE") && event.get("entityName") != null) {
            String name;
            String nsName;
            String objectFQN = String.valueOf(event.get("entityName"));
            name = com.alrivo.utility.Utility.splitName(objectFQN);
            nsName = com.alrivo.utility.Utility.splitDomain(objectFQN);
            value = String.valueOf(event.get("value"));

            // CRASH is checked before HALT, so a value containing both reports a crash.
            if (value.contains("Current Status : CRASH")) {
                return "Application " + name + " in namespace " + nsName + " Crashed. \n" + value;
            } else if (value.contains("Current Status : HALT")) {
                return "Application " + name + " in namespace " + nsName + " Halted. \n" + value;
            } else {
                return "Application " + name + " in namespace " + nsName + " state changed. \n" + value;
            }

        }

        // Example: eventType MEMORY_FREE, comparator LT and renderedValue 512 give " Free Memory
        // is lesser Than 512", with two spaces in the middle. CPU with GT and 90 gives "CPU is
        // greater Than 90".
        switch (String.valueOf(event.get("eventType"))) {
            case "MEMORY_FREE":
                metric = " Free Memory ";
                break;
            default:
                metric = String.valueOf(event.get("eventType"));
        }
        switch (String.valueOf(event.get("comparator"))) {
            case "GT":
                operation = " is greater Than ";
                break;
            case "LT":
                operation = " is lesser Than ";
                break;
            case "EQ":
                operation = " is equal to ";
                break;
            case "LIKE":
                operation = " is like ";
                break;
            default:
                // An unknown comparator is appended as it is, with no spaces on either side.
                operation = String.valueOf(event.get("comparator"));
        }

        return metric + operation + value;
    }

    /**
     * A value containing Current Status : CRASH yields Crashed. Otherwise the prefix is removed
     * and the rest lowercased, so Current Status : RUNNING yields " running" with its leading
     * space.
     */
    private static String getHumanReadableAppState(String state) {
        if (state.contains("Current Status : CRASH")) {
            return "Crashed";
        } else {
            return state.replaceAll("Current Status :", "").toLowerCase();
        }
    }
}
