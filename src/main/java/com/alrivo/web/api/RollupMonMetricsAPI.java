/*
 * Answers monitoring-metric queries for the UI by running queries against tables and windows in
 * the System$RollupMonMetrics namespace and reshaping the returned events. Every public query
 * first checks a license flag computed once at class load, then whether the relevant system
 * application is running, then the caller's authentication. The first two checks return an empty,
 * null or -1.0 result, and the third throws SecurityException. Each query is compiled and started
 * through a fresh RollupMonMetricsQueryLayer, whose collected result events are read right after.
 * Component names enter query text only through toComponentNameLiteral.
 */
package com.alrivo.web.api;

import com.alrivo.appmanager.FlowUtil;
import com.alrivo.event.QueryResultEvent;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.RollupMonMetricsQueryLayer;
import com.alrivo.runtime.notification.QueueType;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RollupMonMetricsAPI implements Serializable {
    private final static Logger logger = LogManager.getLogger(RollupMonMetricsAPI.class);

    /**
     * Evaluated once when the class loads, so a license change afterwards is not seen by this
     * flag.
     */
    private static boolean isRollupMonMetricsAPIAllowed = checkIfProductTierAllowsRollupMonMetricsAPI();

    public enum TimeFrame {
        oneHour,
        oneDay,
        ninetyDays;
    }

    public enum ReadsOrWrites {
        READS,
        WRITES;
    }

    /**
     * One rollup row for a component: the window it covers, the monitor type and the count. The
     * fields are package-private and filled by getComponentsReadOrWriteHistory, and the getters
     * expose them read-only.
     */
    public static class SourceTargetReadWriteCount{
        Date rollupStartTime;
        Date rollupEndTime;
        String componentName;
        String monitorTypeName;
        Double rollupCount;


        public Date getRollupStartTime() {
            return rollupStartTime;
        }

        public Date getRollupEndTime() {
            return rollupEndTime;
        }

        public String getComponentName() {
            return componentName;
        }

        public String getMonitorTypeName() {
            return monitorTypeName;
        }

        public Double getRollupCount() {
            return rollupCount;
        }
    }

    /**
     * One current total for a component. valueOfMonitorEvent holds a Long for digit-only values
     * and the raw text otherwise, or the Integer 0 when no row was found.
     */
    public static class RollupMonMetricsForInit implements Serializable{
        public String componentName;
        public String monType;
        public Object valueOfMonitorEvent;
    }

    /*
    Returns the rollup counts of the given components within the hour, day, or 90 days, grouped by component name.
     */
    public HashMap<String, List<SourceTargetReadWriteCount>> getComponentsReadOrWriteHistory(AuthToken token, TimeFrame timeframe, Map<String, EntityType> componentNameAndTypeMap) throws Exception{

        // The license, running-app and authentication checks run in this order, so an unlicensed
        // or stopped setup yields an empty map without the token being checked.
        if(!isRollupMonMetricsAPIAllowed){
            logger.warn("Trying to call getComponentReadOrWriteHistory without having proper licensing permissions!");
            return new HashMap<>();
        }

        if(!isRollupMonMetricsAppRunning(token))
            return new HashMap<>();

        if(!WASecurityManager.get().isAuthenticated(token)) {
            throw new SecurityException("Inputted user token is not authenticated.");
        }

        RollupMonMetricsQueryLayer queryLayer = new RollupMonMetricsQueryLayer();

        ArrayList<String> componentNames = new ArrayList<>();
        for(Map.Entry<String, EntityType> entry : componentNameAndTypeMap.entrySet()){
            String componentName = entry.getKey();
            EntityType entityType = entry.getValue();

            // Each name is split into namespace and name for the lookup; names with no metadata
            // object are left out of the query rather than failing it.
            MetaInfo.MetaObject obj = MetadataFetcherForUI.getMetaObjectByName(entityType,
                    Utility.splitDomain(componentName),
                    Utility.splitName(componentName),
                    null,
                    token);

            if(obj == null){
                //Objects may have been deleted and don't exist in the metadata repository anymore
                //So just skip over it
                continue;
            }
            // Produces a clause such as componentName = 'ns.Src1'; the clauses are joined with OR
            // below.
            componentNames.add(" componentName = " + toComponentNameLiteral(entry.getKey()));
        }
        //compute the cut-off timestamps for each time frame

        Date today = new Date();

        // Cutoffs are epoch milliseconds compared through TO_LONG. All three are computed, but
        // only the one matching timeframe is used.
        Calendar cal = new GregorianCalendar();
        cal.setTime(today);
        cal.add(Calendar.HOUR_OF_DAY, -1);
        Date oneHourBack = cal.getTime();
        Long lastHour = oneHourBack.getTime();

        cal.add(Calendar.DATE, -1);
        Date oneDayBack = cal.getTime();
        Long lastDay = oneDayBack.getTime();

        cal.add(Calendar.DATE, -90);
        Date ninetyDaysBack = cal.getTime();
        Long last90Days = ninetyDaysBack.getTime();

        // If every component was skipped there is nothing to query, so the result is empty.
        if(componentNames.isEmpty())
            return new HashMap<>();
        // For two components this gives componentName = 'a' OR componentName = 'b'. Each query
        // wraps it in parentheses so the OR stays inside the AND with the timestamp condition.
        String clause = String.join(" OR ", componentNames);

        String queryOneHourWS = "select * from System$RollupMonMetrics.oneHourWS where TO_LONG(rollUpEventTimeStamp) > TO_LONG(\"" + lastHour + "\") AND " +
                "("+ clause+") " +
                "order by rollUpEventTimeStamp DESC;";

        String queryOneDayWS = "select * from System$RollupMonMetrics.oneDayWS where TO_LONG(rollUpEventTimeStamp) > TO_LONG(\"" + lastDay + "\") AND " +
                "(" + clause+" ) " +
                "order by rollUpEventTimeStamp DESC;";

        String queryNinetyDayWS = "select * from System$RollupMonMetrics.NinetyDayWS where TO_LONG(rollUpEventTimeStamp) > TO_LONG(\"" + last90Days + "\") AND " +
                "("+clause+") " +
                "order by rollUpEventTimeStamp DESC;";

        // A null timeframe matches no branch and reaches the exception.
        if(timeframe == TimeFrame.oneHour)
            queryLayer.compileAndStartRollupMonMetricsQuery(token, queryOneHourWS, QueueType.ROLLUP_MON_METRICS_QUEUE);
        else if(timeframe == TimeFrame.oneDay)
            queryLayer.compileAndStartRollupMonMetricsQuery(token, queryOneDayWS, QueueType.ROLLUP_MON_METRICS_QUEUE);
        else if(timeframe == TimeFrame.ninetyDays)
            queryLayer.compileAndStartRollupMonMetricsQuery(token, queryNinetyDayWS, QueueType.ROLLUP_MON_METRICS_QUEUE);
        else
            throw new Exception("Not a valid TimeFrame value. Try oneHour, oneDay, or ninetyDays.");


        // Rows arrive newest first because of the DESC ordering, and that order is kept within
        // each component's list.
        ArrayList<WAEvent> rollupMonMetricsResult = queryLayer.getQueriedRollupMonMetricsResult();
        HashMap<String, List<SourceTargetReadWriteCount>> listToReturn = new HashMap<>();

        if(rollupMonMetricsResult.size() == 0)
            return new HashMap<>();

        for(int i=0;i<rollupMonMetricsResult.size();i++){
            SourceTargetReadWriteCount event = new SourceTargetReadWriteCount();
            // Payload positions used: 0 is the component name, 1 the monitor type, 2 and 3 the
            // window start and end in epoch milliseconds, 4 the count, and 5 the value read for
            // LAG_END2END. Positions 2 to 5 must hold Long values or the casts throw.
            Object[] eventPayload = ((QueryResultEvent)rollupMonMetricsResult.get(i).data).payload;
            event.componentName = eventPayload[0].toString();
            event.monitorTypeName = eventPayload[1].toString();
            event.rollupStartTime = new java.util.Date(new Timestamp((long)eventPayload[2]).getTime());
            event.rollupEndTime = new java.util.Date(new Timestamp((long)eventPayload[3]).getTime());
            // For LAG_END2END the value comes from position 5 instead of 4; the match ignores
            // case.
            if(event.monitorTypeName.equalsIgnoreCase("LAG_END2END"))
                event.rollupCount = Double.valueOf((long) eventPayload[5]);
            else
                event.rollupCount = Double.valueOf((long) eventPayload[4]);

            // Groups rows by the component name found in the result row, creating each list the
            // first time that name appears.
            if(listToReturn.get(event.componentName) == null)
                listToReturn.put(event.componentName, new ArrayList<SourceTargetReadWriteCount>());

            listToReturn.get(event.componentName).add(event);
        }
        return listToReturn;
    }

    /**
     * Returns null when unlicensed and -1.0 when the snapshot application is not running or the
     * table has no CPU_RATE row. Otherwise it returns position 2 of the first row, which must be a
     * Double.
     */
    public Double getCpuUsageForLastOneHour(AuthToken token) throws Exception {

        if(!isRollupMonMetricsAPIAllowed){
            logger.warn("Trying to call getCpuUsageForLastOneHour without having proper licensing permissions!");
            return null;
        }

        if(!isMonMetricsSnapShotAppRunning(token))
            return -1.0;

        if(!WASecurityManager.get().isAuthenticated(token)) {
            throw new SecurityException("Inputted user token is not authenticated");
        }
        RollupMonMetricsQueryLayer queryLayer = new RollupMonMetricsQueryLayer();

        String queryCPU = "select * from System$RollupMonMetrics.CPUandMemAvgTable where monType = 'CPU_RATE';";
        queryLayer.compileAndStartRollupMonMetricsQuery(token, queryCPU, QueueType.ROLLUP_MON_METRICS_QUEUE);
        ArrayList<WAEvent> rollupMonMetricsResult = queryLayer.getQueriedRollupMonMetricsResult();

        if(rollupMonMetricsResult.size() == 0)
            return -1.0;

        return (Double)((QueryResultEvent)rollupMonMetricsResult.get(0).data).payload[2];
    }



    /**
     * Same flow as getCpuUsageForLastOneHour, selecting the MEMORY_USED_PERCENT row instead; the
     * null and -1.0 results mean the same here.
     */
    public Double getMemUsageForLastOneHour(AuthToken token) throws Exception {

        if(!isRollupMonMetricsAPIAllowed){
            logger.warn("Trying to call getMemUsageForLastOneHour without having proper licensing permissions!");
            return null;
        }

        if(!isMonMetricsSnapShotAppRunning(token))
            return -1.0;

        if(!WASecurityManager.get().isAuthenticated(token)) {
            throw new SecurityException("Inputted user token is not authenticated");
        }
        RollupMonMetricsQueryLayer queryLayer = new RollupMonMetricsQueryLayer();

        String queryCPU = "select * from System$RollupMonMetrics.CpuAndMemAvgTable where monType = 'MEMORY_USED_PERCENT';";
        queryLayer.compileAndStartRollupMonMetricsQuery(token, queryCPU, QueueType.ROLLUP_MON_METRICS_QUEUE);
        ArrayList<WAEvent> rollupMonMetricsResult = queryLayer.getQueriedRollupMonMetricsResult();

        if(rollupMonMetricsResult.size() == 0)
            return -1.0;

        return (Double)((QueryResultEvent)rollupMonMetricsResult.get(0).data).payload[2];
    }


    /**
     * Returns one entry per row of the totals table for the component, or a single placeholder
     * when there are none. Unlike the other queries, it also accepts the security manager's own
     * token in place of an authenticated one.
     */
    public ArrayList<RollupMonMetricsForInit> getCurrentMonMetricsForComponent(AuthToken token, String componentName, EntityType entityType) throws Exception {

        if(!isRollupMonMetricsAPIAllowed){
            logger.warn("Trying to call getCurrentMonMetricsForComponent without having proper licensing permissions!");
            return new ArrayList<>();
        }
        if(!isRollupMonMetricsAppRunning(token))
            return new ArrayList<>();

        ArrayList<RollupMonMetricsForInit> listOfRollupMonMetricsForInit = new ArrayList<>();

        if(WASecurityManager.get().isAuthenticated(token) || token.equals(WASecurityManager.get().getTOKEN())) {

            RollupMonMetricsQueryLayer queryLayer = new RollupMonMetricsQueryLayer();

            String query = "select * from System$RollupMonMetrics.TotalMonMetricsTable where componentName = " + toComponentNameLiteral(componentName) + ";";
            queryLayer.compileAndStartRollupMonMetricsQuery(token, query, QueueType.ROLLUP_MON_METRICS_QUEUE);
            ArrayList<WAEvent> rollupMonMetricsResult = queryLayer.getQueriedRollupMonMetricsResult();

            // An empty result still returns one entry, with value 0 and a null monType, so callers
            // get at least one element once the checks pass.
            if (rollupMonMetricsResult.size() == 0) {
                RollupMonMetricsForInit monitorTotalObject = new RollupMonMetricsForInit();
                monitorTotalObject.valueOfMonitorEvent = 0;
                monitorTotalObject.componentName = componentName;
                monitorTotalObject.monType = null;
                listOfRollupMonMetricsForInit.add(monitorTotalObject);
                return listOfRollupMonMetricsForInit;
            }

            for (int i = 0; i < rollupMonMetricsResult.size(); i++) {
                RollupMonMetricsForInit monitorTotalObject = new RollupMonMetricsForInit();
                Object[] eventPayload = ((QueryResultEvent) rollupMonMetricsResult.get(i).data).payload;
                monitorTotalObject.componentName = componentName;
                monitorTotalObject.monType = eventPayload[1].toString();
                // isNumeric accepts only digits, so "42" becomes Long 42 while "-3" or "2.5" stay
                // as strings. A digit string beyond long range makes Long.valueOf throw
                // NumberFormatException.
                if (StringUtils.isNumeric(eventPayload[2].toString()))
                    monitorTotalObject.valueOfMonitorEvent = Long.valueOf(eventPayload[2].toString());
                else
                    monitorTotalObject.valueOfMonitorEvent = eventPayload[2].toString();
                listOfRollupMonMetricsForInit.add(monitorTotalObject);
            }
            return listOfRollupMonMetricsForInit;

        }else{
            throw new SecurityException("Inputted user token is not authenticated");
        }
    }

    /**
     * Wraps the name in single quotes for query text, with no escaping applied. It throws
     * IllegalArgumentException for null or for a name containing a single quote or backslash.
     */
    private static String toComponentNameLiteral(String componentName) {
        if (componentName == null || componentName.indexOf('\'') >= 0 || componentName.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid component name: " + componentName);
        }
        return "'" + componentName + "'";
    }

    /**
     * Read once into isRollupMonMetricsAPIAllowed at class load.
     */
    public static boolean checkIfProductTierAllowsRollupMonMetricsAPI(){
        return LicenseManager.get().isADSDataProductLicense();
    }

    /**
     * Looks up RollupMonMetricsApp in System$RollupMonMetrics and reports whether its current
     * status is equivalent to RUNNING. The history and current-totals queries depend on this
     * check.
     */
    public boolean isRollupMonMetricsAppRunning(AuthToken token) throws MetaDataRepositoryException{
        MetaInfo.MetaObject rollUpMonMetricsApp = MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "System$RollupMonMetrics", "RollupMonMetricsApp", null, token);

        MetaInfo.StatusInfo.Status rollUpMonMetricsAppStatus = FlowUtil.getCurrentStatus(rollUpMonMetricsApp.getUuid()).getStatus();
        if(MetaInfo.StatusInfo.Status.areEquivalent(rollUpMonMetricsAppStatus, MetaInfo.StatusInfo.Status.RUNNING))
            return true;
        else
            return false;
    }

    /**
     * Same check for MonMetricsSnapshotApp, on which the CPU and memory queries depend.
     */
    public boolean isMonMetricsSnapShotAppRunning(AuthToken token) throws MetaDataRepositoryException{
        MetaInfo.MetaObject monMetricsSnapshotApp = MetadataFetcherForUI.getMetaObjectByName(EntityType.APPLICATION, "System$RollupMonMetrics", "MonMetricsSnapshotApp", null, token);

        MetaInfo.StatusInfo.Status monMetricsSnapshotStatus = FlowUtil.getCurrentStatus(monMetricsSnapshotApp.getUuid()).getStatus();
        if(MetaInfo.StatusInfo.Status.areEquivalent(monMetricsSnapshotStatus, MetaInfo.StatusInfo.Status.RUNNING))
            return true;
        else
            return false;
    }

}
