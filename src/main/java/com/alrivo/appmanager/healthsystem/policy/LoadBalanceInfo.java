/*
 * Holds a cluster's auto load balancing state and settings in one serializable object: the OFF, ON
 * or IN_PROGRESS status with run start and end times, the chosen policy, CPU thresholds,
 * protection periods, a daily schedule, per-policy config values, apps excluded from balancing,
 * apps being balanced now and the app that last failed. The map getters return fresh copies, so
 * changing a returned map leaves this object unchanged. The map setters keep the caller's map
 * itself. setStatus stamps the end time when a run moves from IN_PROGRESS to OFF, but the caller
 * has to set the start time.
 */
package com.alrivo.appmanager.healthsystem.policy;

import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Log;
import com.alrivo.utility.TimeRange;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class to represent the load balancer policy information inside a cluster
 */
public class LoadBalanceInfo implements Serializable {

    private static final long serialVersionUID = 6038185646201071467L;

    /*
     * Status of this LoadBalanceInfo Object
     */
    public enum LoadBalanceStatus {
        /**
         * Each constant pairs an integer code with a display text from toString. The two fromValue
         * methods map either form back to a constant and return null when nothing matches.
         */
        OFF(0), ON(1), IN_PROGRESS(2);

        private final int value;

        private LoadBalanceStatus(int val) {
            value = val;
        }

        /**
         * @return transforms enum into integer
         */
        public int toValue() {
            return value;
        }

        /**
         * @param val integer to transform into enum
         * @return the enum associated with the value provided
         */
        public static LoadBalanceStatus fromValue(Number val) {
            // Only intValue is compared, so 1.9 truncates to 1 and yields ON. Null, or a code
            // outside 0 to 2, gives null.
            if (val == null)
                return null;
            for(LoadBalanceStatus status : LoadBalanceStatus.values()) {
                if (val.intValue() == status.toValue()) {
                    return status;
                }
            }

            return null;
        }

        /**
         * @param val string to transform into enum
         * @return the enum associated with either the value, name or string
         */
        public static LoadBalanceStatus fromValue(String val) {
            // After trimming, this accepts the display text or the constant name, both ignoring
            // case, or the exact code digits. " in-progress ", "IN_PROGRESS" and "2" all give
            // IN_PROGRESS, while "02" matches nothing and returns null.
            if (val == null) {
                return null;
            }
            val = val.trim();
            for (LoadBalanceStatus status : LoadBalanceStatus.values()) {
                if (val.equalsIgnoreCase(status.toString())
                        || val.equalsIgnoreCase(status.name())
                        || val.equals(String.valueOf(status.toValue()))) {
                    return status;
                }
            }
            return null;
        }

        /**
         * @return a readable string for printing
         */
        @Override
        public String toString() {
            switch (this) {
                case OFF:
                    return "Off";
                case ON:
                    return "On";
                case IN_PROGRESS:
                    return "In-progress";
                default:
                    return "Unknown";
            }
        }
    }

    /**
     * Only the argument constructor assigns this identifier, and it always assigns the same fixed
     * value.
     */
    private UUID policyInfoObjectUUID;

    /**
     * OFF is what the no-argument constructor leaves in place.
     */
    private LoadBalanceStatus loadBalanceStatus = LoadBalanceStatus.OFF;

    /**
     * LoadBalancePolicyFactory treats a null policy name as MIN_APP_COUNT.
     */
    private LoadBalancePolicy.PolicyName clusterLoadBalancePolicy;

    // Start and end timestamps (System.currentTimeMillis()) of the load balance run.
    private volatile long startTime;
    private volatile long endTime;

    /**
     * These are plain stored values with defaults of 0.3 and 0.9, and their setters do no range
     * check.
     */
    private float serverMinCpuUsage = 0.3F;
    private float serverMaxCpuUsage = 0.9F;

    // protect application from load balance if it has checkpointed recently in this protection period
    // default 30 minutes
    private long oldCheckpointProtectionSec = 1800L;
    // protect application from load balance if it's redeployed recently in this interval.
    // default 4 hours
    private long appBounceProtectionSec = 14400L;

    /**
     * setAutoLoadBalanceSchedule parses this from text; null means no schedule is set.
     */
    private TimeRange scheduleInADay;

    /**
     * Maps app UUID to full name for apps whose rebalancing is under way. Only the argument
     * constructor creates this map, so the add, remove and clear methods below need that
     * constructor to have run.
     */
    private Map<UUID, String> appUnderLoadBalance;

    // UUID of the application as key and the app name as value.
    private Map<UUID, String> exceptionApps;

    /**
     * May be null, which getPolicyConfigs turns into an empty map.
     */
    private Map<String, Object> policyConfigs;

    //If this value is not null will have some app Id on which the load Balance failed
    //previously.
    private UUID appWithError;

    public LoadBalanceInfo(){

    }

    /**
     * The boolean becomes ON or OFF, never IN_PROGRESS. The given exception map is stored itself
     * rather than copied, and null falls back to an empty map.
     */
    public LoadBalanceInfo(boolean clusterAutoLoadBalanceEnabled, LoadBalancePolicy.PolicyName clusterLoadBalancePolicy,
                           Map<UUID, String> exceptionApps){
        policyInfoObjectUUID = new UUID("01e2c3ec-e7fc-0e51-b069-28cfe9165d2d");

        if(clusterAutoLoadBalanceEnabled)
            loadBalanceStatus = LoadBalanceStatus.ON;
        else
            loadBalanceStatus = LoadBalanceStatus.OFF;

        this.clusterLoadBalancePolicy = clusterLoadBalancePolicy;

        appUnderLoadBalance = new HashMap<>(2);

        if(exceptionApps!= null)
            this.exceptionApps = exceptionApps;
        else
            this.exceptionApps = new HashMap<>();

        this.appWithError = null;
    }

    public LoadBalancePolicy.PolicyName getClusterPolicyName(){
        return clusterLoadBalancePolicy;
    }

    public LoadBalanceStatus getStatus() {
        return loadBalanceStatus;
    }

    /**
     * Only the move from IN_PROGRESS to OFF stamps endTime with the current wall clock. For
     * example, ON to OFF or IN_PROGRESS to ON leave both timestamps unchanged.
     */
    public void setStatus(LoadBalanceStatus newStatus) {
        if (newStatus == LoadBalanceStatus.OFF
                && loadBalanceStatus == LoadBalanceStatus.IN_PROGRESS) {
            endTime = System.currentTimeMillis();
        }
        this.loadBalanceStatus = newStatus;
    }

    public void setLoadBalanceStartTime (long timeStamp){
        startTime = timeStamp;
    }

    public void setLoadBalanceEndTime (long timeStamp){
        endTime = timeStamp;
    }

    public long getLoadBalanceStartTime(){
        return startTime;
    }

    public long getLoadBalanceEndTime(){
        return endTime;
    }

    public UUID getAppWithError() {
        return appWithError;
    }

    public void setAppWithError(UUID appWithError) {
        this.appWithError = appWithError;
    }

    public float getServerMinCpuUsage() {
        return serverMinCpuUsage;
    }

    public void setServerMinCpuUsage(float serverMinCpuUsage) {
        this.serverMinCpuUsage = serverMinCpuUsage;
    }

    public float getServerMaxCpuUsage() {
        return serverMaxCpuUsage;
    }

    public void setServerMaxCpuUsage(float serverMaxCpuUsage) {
        this.serverMaxCpuUsage = serverMaxCpuUsage;
    }

    public long getOldCheckpointProtectionSec() {
        return oldCheckpointProtectionSec;
    }

    public void setOldCheckpointProtectionSec(long oldCheckpointProtectionSec) {
        this.oldCheckpointProtectionSec = oldCheckpointProtectionSec;
    }

    public long getAppBounceProtectionSec() {
        return appBounceProtectionSec;
    }

    public void setAppBounceProtectionSec(long appBounceProtectionSec) {
        this.appBounceProtectionSec = appBounceProtectionSec;
    }

    public TimeRange getAutoLoadBalanceSchedule() {
        return scheduleInADay;
    }

    /**
     * A null schedule clears the window. Any other text goes through Utility.stringToTimeRange,
     * and the parsed result is logged.
     */
    public void setAutoLoadBalanceSchedule(String schedule) {
        if (schedule == null) {
            this.scheduleInADay = null;
            Log.LoadBalance.info("Cleared auto load balance schedule");
        } else {
            this.scheduleInADay = Utility.stringToTimeRange(schedule);
            Log.LoadBalance.info("Set auto load balance schedule: {}", scheduleInADay);
        }
    }

    /**
     * Returns a new set of the excluded app UUIDs, which is empty when no exception map is held.
     */
    public Set<UUID> getExceptionAppIds() {
        Set<UUID> exceptionAppIds = new HashSet<>();
        if (exceptionApps != null)
            exceptionAppIds.addAll(exceptionApps.keySet());
        return exceptionAppIds;
    }

    public Map<UUID, String> getExceptionApps() {
        Map<UUID, String> retMap = new HashMap<>();
        if (exceptionApps != null)
            retMap.putAll(exceptionApps);
        return retMap;
    }

    /**
     * Keeps the caller's map itself, so the caller's later edits show up here until
     * addExceptionApp replaces it.
     */
    public void setExceptionApps(Map<UUID, String> exceptionApps){
        this.exceptionApps = exceptionApps;
    }

    /**
     * Builds a fresh map from the current entries plus each flow's UUID and full name, then swaps
     * it in. A flow already listed gets its name overwritten, and the map given earlier is no
     * longer the one held.
     */
    public void addExceptionApp(List<MetaInfo.Flow> exceptionApps){
        Map<UUID, String> exceptionAppsMap = new HashMap<>();
        exceptionAppsMap.putAll(this.exceptionApps);

        if(exceptionApps != null){
            for(MetaInfo.Flow app: exceptionApps)
                exceptionAppsMap.put(app.getUuid(), app.getFullName());
        }

        this.exceptionApps = exceptionAppsMap;
    }

    /**
     * Removes from the held map directly, which may be a map a caller passed in earlier. Returns
     * the removed name, or null when the app was not listed.
     */
    public String removeExceptionApp(UUID appId){
        return exceptionApps.remove(appId);
    }

    /**
     * The copy is a TreeMap ordered without regard to case, so "CPUTOLERANCE" finds
     * "cpuTolerance". Keys that differ only in case collapse into one entry.
     */
    public Map<String, Object> getPolicyConfigs() {
        Map<String, Object> configs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (policyConfigs != null)
            configs.putAll(policyConfigs);
        return configs;
    }

    public void setPolicyConfigs(final Map<String, Object> policyConfigs) {
        this.policyConfigs = policyConfigs;
    }

    public Map<UUID, String> getAppUnderLoadBalance() {
        Map<UUID, String> appUnderLoadBalancing = new HashMap<>();
        appUnderLoadBalancing.putAll(this.appUnderLoadBalance);
        return appUnderLoadBalancing;
    }

    public void addAppUnderLoadBalance(UUID appId, String appFullName) {
        this.appUnderLoadBalance.put(appId, appFullName);
    }

    public void removeAppUnderLoadBalance(UUID appId) {
        this.appUnderLoadBalance.remove(appId);
    }

    public void clearAppUnderLoadBalance() {
        this.appUnderLoadBalance.clear();
    }

    public void setClusterLoadBalancePolicy(LoadBalancePolicy.PolicyName clusterLoadBalancePolicy) {
        this.clusterLoadBalancePolicy = clusterLoadBalancePolicy;
    }

    /**
     * Moves only OFF to ON; a run already IN_PROGRESS stays IN_PROGRESS.
     */
    public void enableClusterAutoLoadBalance(){
        if (loadBalanceStatus == LoadBalanceStatus.OFF) {
            loadBalanceStatus = LoadBalanceStatus.ON;
        }
    }

    /**
     * Sets OFF from ON or IN_PROGRESS directly, without the endTime stamp that setStatus applies.
     */
    public void disableClusterAutoLoadBalance(){
        if (loadBalanceStatus != LoadBalanceStatus.OFF) {
            loadBalanceStatus = LoadBalanceStatus.OFF;
        }
    }

    /**
     * True for both ON and IN_PROGRESS.
     */
    public boolean isClusterAutoLoadBalanceEnabled(){
        return loadBalanceStatus != LoadBalanceStatus.OFF;
    }

    @Override
    public String toString() {
        // Example: status ON, policy MIN_APP_COUNT and one exception app named "a" give "Auto load
        // balance: On applicationCount\tExceptionApps: [a]". An OFF status gives the fixed text.
        StringBuilder sb = new StringBuilder();
        if (isClusterAutoLoadBalanceEnabled()) {
            sb.append("Auto load balance: " + getStatus())
                    .append(" ")
                    .append(clusterLoadBalancePolicy);
            if (exceptionApps != null && exceptionApps.size() > 0) {
                sb.append("\tExceptionApps: ")
                        .append(exceptionApps.values());
            }
        } else {
            sb.append("Auto load balance: OFF");
        }
        return sb.toString();
    }
}
