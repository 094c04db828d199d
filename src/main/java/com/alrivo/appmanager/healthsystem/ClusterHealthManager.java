package com.alrivo.appmanager.healthsystem;

import com.hazelcast.core.IMap;
import com.alrivo.appmanager.DesiredStateManager;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy;
import com.alrivo.errorhandling.ExternalException;
import com.alrivo.health.AppHealth;
import com.alrivo.health.ServerHealth;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorCollector;
import com.alrivo.runtime.notification.NotificationEvent;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.DeployUtility;
import com.alrivo.utility.Log;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterHealthManager {
    private static final Logger logger = LogManager.getLogger(ClusterHealthManager.class);

    private LoadBalanceInfo loadBalanceInfo;

    private static class CpuUsageData {
        public float value;
        public long timestamp;

        public CpuUsageData(float value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    // contains the id of apps that are recently moved through load balance, used for
    // bounce protection
    private IMap<UUID, Boolean> recentlyMovedAppSet = HazelcastSingleton.get().getMap("#RecentlyMovedApps");
    private ConcurrentHashMap<UUID, ServerHealth> serverHealthMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<UUID, AppHealth> appHealthMap = new ConcurrentHashMap<>();

    // <K,V> -> <Sum of cpu usage, record data point queue>
    private ConcurrentHashMap<UUID, Pair<Float, Queue<CpuUsageData>>> serverCpuRecord = new ConcurrentHashMap<>();
    private ConcurrentHashMap<UUID, Pair<Float, Queue<CpuUsageData>>> appCpuRecord = new ConcurrentHashMap<>();

    /**
     * Initialize the load balance info from metadata repository. When system
     * restarted, this method should be called so we can get most recent values.
     * 
     * @throws MetaDataRepositoryException
     */
    public void initLoadBalanceInfo() throws MetaDataRepositoryException {
        this.loadBalanceInfo = MetadataRepository.getINSTANCE().getLoadBalanceInfo(WASecurityManager.get().getTOKEN());

        if (this.loadBalanceInfo == null) {
            // default value
            this.loadBalanceInfo = new LoadBalanceInfo(false, LoadBalancePolicy.PolicyName.MIN_APP_COUNT, null);

        } else if (this.loadBalanceInfo.getStatus() == LoadBalanceInfo.LoadBalanceStatus.IN_PROGRESS) {
            // if there is any loadbalance record that is still in progress, it
            // means previous load balance process has been interrupted and
            // failed
            this.loadBalanceInfo.clearAppUnderLoadBalance();
            this.loadBalanceInfo.setStatus(LoadBalanceInfo.LoadBalanceStatus.ON);
        }

        // Persists the record even when it was just defaulted, so the repository always holds a
        // value after initialization.
        updateLoadBalanceInfo(this.loadBalanceInfo);

        // Use hazelcast map TTL as app bounce protection interval
        HazelcastSingleton.setTTLforLoadBalancedApps(this.loadBalanceInfo.getAppBounceProtectionSec());
    }

    /**
     * Converts the given checkpoint age protection time from string to metric
     * time in seconds, and save the value to metadata repository for
     * persistence.
     * 
     * @param oldCheckpointProtectionStr
     */
    private void setOldCheckpointProtection(String oldCheckpointProtectionStr) {
        try {
            long oldCheckpointProtectionSec = Utility.stringToSeconds(oldCheckpointProtectionStr);
            this.loadBalanceInfo.setOldCheckpointProtectionSec(oldCheckpointProtectionSec);
            updateLoadBalanceInfo(this.loadBalanceInfo);
        } catch (Exception e) {
            Log.LoadBalance.warn("Failed to parse parameter LoadBalanceOldCheckpointProtection: {}.",
                oldCheckpointProtectionStr, e);
            throw new IllegalArgumentException("Failed to parse parameter: " + oldCheckpointProtectionStr
                + ", please use the following format: <int>d|h|m|s");
        }
    }

    /**
     * Converts the given app bounce protection time from string to metric time
     * in seconds, and save the value to metadata repository for persistence.
     * 
     * @param appBounceProtectionStr
     */
    private void setAppBounceProtection(String appBounceProtectionStr) {
        try {
            long appBounceProtectionSec = Utility.stringToSeconds(appBounceProtectionStr);
            this.loadBalanceInfo.setAppBounceProtectionSec(appBounceProtectionSec);
            updateLoadBalanceInfo(this.loadBalanceInfo);

            // The new interval is persisted first and then applied as the map TTL; both steps sit
            // in the same try, so any failure is reported as a parse error.
            HazelcastSingleton.setTTLforLoadBalancedApps(appBounceProtectionSec);
        } catch (Exception e) {
            Log.LoadBalance.warn("Failed to parse parameter LoadBalanceAppBounceProtection: {}.",
                appBounceProtectionStr, e);
            throw new IllegalArgumentException("Failed to parse parameter: " + appBounceProtectionStr
                + ", please use the following format: <int>d|h|m|s");
        }
    }

    /**
     * Parse a string of CPU usage to float point number. This method will also
     * handle usage sign as well. For example, it can parse both "66.6%" and
     * "66.6" to 66.6 (float point number).
     * 
     * @param cpuUsageStr the string of CPU usage.
     * @return the float point number of given CPU usage.
     */
    private float parseCpuUsageString(String cpuUsageStr) {
        // Only one trailing percent sign is removed; a null string throws here, but callers pass
        // only non-null values.
        cpuUsageStr = cpuUsageStr.trim();
        if (cpuUsageStr.endsWith("%")) {
            cpuUsageStr = cpuUsageStr.substring(0, cpuUsageStr.length() - 1);
        }
        return Float.parseFloat(cpuUsageStr);
    }

    /**
     * Set the server min cpu usage threshold to metadata repository for
     * persistence.
     * 
     * @param serverMinCpuUsageStr the string of server min cpu usage.
     */
    private void setServerMinCpuUsage(String serverMinCpuUsageStr) {
        try {
            // Input is percent and is stored as a fraction: "66.6%" or "66.6" becomes 0.666;
            // anything outside 0 to 100 fails the range check and is reported as a parse error.
            float serverMinCpuUsage = parseCpuUsageString(serverMinCpuUsageStr) / 100.0f;
            if (serverMinCpuUsage < 0.0f || serverMinCpuUsage > 1.0f) {
                throw new IllegalStateException("Not between 0 to 100");
            }
            this.loadBalanceInfo.setServerMinCpuUsage(serverMinCpuUsage);
            updateLoadBalanceInfo(this.loadBalanceInfo);
        } catch (Exception e) {
            Log.LoadBalance.warn("Failed to parse parameter LoadBalanceServerMinCpuUsage: {}.", serverMinCpuUsageStr,
                e);
            throw new IllegalArgumentException(
                "Failed to parse parameter: " + serverMinCpuUsageStr + ", please use a number between 0 to 100");
        }
    }

    /**
     * Set the server max cpu usage threshold to metadata repository for
     * persistence.
     * 
     * @param serverMaxCpuUsageStr the string of server max cpu usage.
     */
    private void setServerMaxCpuUsage(String serverMaxCpuUsageStr) {
        try {
            // Same percent-to-fraction rule as the min threshold; nothing here checks that the max
            // is at least the min.
            float serverMaxCpuUsage = parseCpuUsageString(serverMaxCpuUsageStr) / 100.0f;
            if (serverMaxCpuUsage < 0.0f || serverMaxCpuUsage > 1.0f) {
                throw new IllegalStateException("Not between 0 to 100");
            }
            this.loadBalanceInfo.setServerMaxCpuUsage(serverMaxCpuUsage);
            updateLoadBalanceInfo(this.loadBalanceInfo);
        } catch (Exception e) {
            Log.LoadBalance.warn("Failed to parse parameter LoadBalanceServerMaxCpuUsage: {}.", serverMaxCpuUsageStr,
                e);
            throw new IllegalArgumentException(
                "Failed to parse parameter: " + serverMaxCpuUsageStr + ", please use a number between 0 to 100");
        }
    }

    private String[] splitNamespaceAndName(final String name) throws MetaDataRepositoryException {
        String[] namespaceAndName = new String[2];
        if (name.indexOf('.') == -1) {
            MetaInfo.User user = WASecurityManager.get().getAuthenticatedUser(WASecurityManager.get().getTOKEN());
            if (user != null) {
                namespaceAndName[0] = user.getDefaultNamespace();
            }

            namespaceAndName[1] = name;
        } else {
            namespaceAndName[0] = Utility.splitDomain(name);
            namespaceAndName[1] = Utility.splitName(name);
        }

        return namespaceAndName;
    }

    /**
     * Set universal configurations of Cluster Auto Load Balance.
     * 
     * @param universalConfigs The universal config name and value pairs.
     * @throws MetaDataRepositoryException
     */
    public void setUniversalConfigs(Map<String, Object> universalConfigs) throws MetaDataRepositoryException {
        String oldCheckpointProtectionStr = (String)universalConfigs.get("checkpointAge");
        if (oldCheckpointProtectionStr != null) {
            setOldCheckpointProtection(oldCheckpointProtectionStr);
        }

        String appBounceProtectionStr = (String)universalConfigs.get("bounceProtectionInterval");
        if (appBounceProtectionStr != null) {
            setAppBounceProtection(appBounceProtectionStr);
        }

        // Unlike the other keys, the schedule is written even when absent, so a null value clears
        // any earlier schedule.
        String schedule = (String)universalConfigs.get("loadBalanceSchedule");
        this.loadBalanceInfo.setAutoLoadBalanceSchedule(schedule);
        updateLoadBalanceInfo(this.loadBalanceInfo);
    }

    /**
     * Set configurations of certain policy of Cluster Auto Load Balance policy.
     * 
     * @param policyConfigs The policy config name and value pairs.
     * @throws ExternalException Failed to set configurations of policy.
     * @throws MetaDataRepositoryException
     */
    public void setPolicyConfigs(LoadBalancePolicy.PolicyName policyName, Map<String, Object> policyConfigs)
        throws ExternalException, MetaDataRepositoryException {
        if (policyConfigs == null || policyConfigs.size() == 0) {
            return;
        }

        switch (policyName) {
        case MIN_CPU_USAGE:
            setMinCpuUsagePolicyConfigs(policyConfigs);
            break;
        default:
        }
    }

    private void setMinCpuUsagePolicyConfigs(Map<String, Object> policyConfigs)
        throws ExternalException, MetaDataRepositoryException {
        // check the current load balance policy
        LoadBalancePolicy.PolicyName currentPolicy = this.loadBalanceInfo.getClusterPolicyName();
        // These settings are only accepted while MIN_CPU_USAGE is the active policy, so they
        // cannot be stored for a policy not in use.
        if (LoadBalancePolicy.PolicyName.MIN_CPU_USAGE != currentPolicy) {
            Log.LoadBalance.warn("Failed to set configuration for policy MIN_CPU_USAGE, current policy is {}",
                currentPolicy);
            IllegalArgumentException exception =
                new IllegalArgumentException("Failed to set configuration for policy MIN_CPU_USAGE, current policy is "
                    + currentPolicy);
            throw new ExternalException("Failed to set policy config.", exception, null, null, new String[] {
                "Make sure the current Load Balance Policy is compatible with the configurations." });
        }

        // server min cpu usage
        String serverMinCpuUsageStr = (String)policyConfigs.get("eligibilityThreshold");
        if (serverMinCpuUsageStr != null) {
            setServerMinCpuUsage(serverMinCpuUsageStr);
        }

        // server max cpu usage
        String serverMaxCpuUsageStr = (String)policyConfigs.get("overloadThreshold");
        if (serverMaxCpuUsageStr != null) {
            setServerMaxCpuUsage(serverMaxCpuUsageStr);
        }

        // check the correctness of cpu tolerance and cpu timespan settings
        Map<String, Object> configMaps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        configMaps.putAll(this.loadBalanceInfo.getPolicyConfigs());
        String cpuToleranceStr = (String)policyConfigs.get("cpuTolerance");
        if (cpuToleranceStr != null) {
            try {
                float cpuTolerance = parseCpuUsageString(cpuToleranceStr) / 100.0f;
                if (cpuTolerance < 0.0f || cpuTolerance > 1.0f) {
                    throw new IllegalStateException("Not between 0 to 100");
                }
                configMaps.put("cpuTolerance", cpuTolerance);
            } catch (Exception e) {
                Log.LoadBalance.warn("Failed to parse parameter LoadBalanceCpuTolerance: {}.", cpuToleranceStr, e);
                throw new IllegalArgumentException(
                    "Failed to parse parameter: " + cpuToleranceStr + ", please use a number between 0 to 100");
            }
        }

        String cpuTimeSpanStr = (String)policyConfigs.get("cpuAverageTime");
        if (cpuTimeSpanStr != null) {
            try {
                long cpuTimeSpanSec = Utility.stringToSeconds(cpuTimeSpanStr);
                configMaps.put("cpuAverageTime", cpuTimeSpanSec);
            } catch (Exception e) {
                Log.LoadBalance.warn("Failed to parse parameter LoadBalanceCpuTimeSpan: {}.", cpuTimeSpanStr, e);
                throw new IllegalArgumentException(
                    "Failed to parse parameter: " + cpuTimeSpanStr + ", please use the following format: <int>d|h|m|s");
            }
        }

        // if everything is set up properly
        this.loadBalanceInfo.setPolicyConfigs(configMaps);
        updateLoadBalanceInfo(this.loadBalanceInfo);
    }

    /**
     * Set the status of the loadbalance record to in progress.
     * 
     * @return true if the load balance process was started, or false if it is
     *         already in progress.
     * @throws MetaDataRepositoryException
     */
    public boolean startLoadBalanceProcess() throws MetaDataRepositoryException {
        LoadBalanceInfo.LoadBalanceStatus currentStatus = this.loadBalanceInfo.getStatus();

        // Only the ON status can enter a run, which keeps runs from overlapping and leaves a
        // disabled balancer alone.
        if (currentStatus == LoadBalanceInfo.LoadBalanceStatus.ON) {
            // change the status to in progress
            this.loadBalanceInfo.setStatus(LoadBalanceInfo.LoadBalanceStatus.IN_PROGRESS);
            this.loadBalanceInfo.setLoadBalanceStartTime(System.currentTimeMillis());
            updateLoadBalanceInfo(this.loadBalanceInfo);
            Log.LoadBalance.info("Start load balancing process at {}", System.currentTimeMillis());

            // generate notfication event, publish to notification stream
            NotificationEvent notificationEvent =
                new NotificationEvent("Auto Load Balancing", Server.getServer().getServerID(),
                    "Auto Load Balancing started", "Auto Load Balancing started", NotificationEvent.MessageType.info,
                    "none");
            BaseServer.getBaseServer().publishToNotificationStream(notificationEvent);

            return true;
        } else {
            Log.LoadBalance.info("Already in load balance process.");
            return false;
        }
    }

    /**
     * Set the status of the loadbalance record back to on.
     * 
     * @param exception the error of the load balance process, or null if it
     *            succeeded.
     * @return true if the load balance process was ended, or false if it was
     *         not in progress.
     * @throws MetaDataRepositoryException
     */
    public boolean endLoadBalanceProcess(Throwable exception) throws MetaDataRepositoryException {
        LoadBalanceInfo.LoadBalanceStatus currentStatus = this.loadBalanceInfo.getStatus();

        if (currentStatus == LoadBalanceInfo.LoadBalanceStatus.IN_PROGRESS) {
            // change the status

            this.loadBalanceInfo.setStatus(LoadBalanceInfo.LoadBalanceStatus.ON);
            // The status is set in memory here but persisted only after the app list is cleared,
            // so the stored record never shows ON together with a stale app list.
            this.loadBalanceInfo.setLoadBalanceEndTime(System.currentTimeMillis());

            // update the desired state of all eligible apps
            Map<UUID, String> appUnderLoadBalancing = this.loadBalanceInfo.getAppUnderLoadBalance();
            if (appUnderLoadBalancing.size() != 0) {
                // update desired state of all app for load balancing.
                for (Map.Entry<UUID, String> entry : appUnderLoadBalancing.entrySet()) {
                    // Each app still listed under load balancing gets its desired state updated
                    // before the list is cleared; the list must be read before
                    // clearAppUnderLoadBalance.
                    DesiredStateManager.updateLoadBalanceDesiredStatus(null, entry.getKey());
                }
            }
            this.loadBalanceInfo.clearAppUnderLoadBalance();
            this.loadBalanceInfo.setAppWithError(null);

            updateLoadBalanceInfo(this.loadBalanceInfo);
            Log.LoadBalance.info("Load balancing process finished at {}", System.currentTimeMillis());

            // if load balancing succeeded, publish succeed to notification stream
            NotificationEvent notificationEvent;
            UUID serverId = Server.getServer().getServerID();
            if (exception == null) {
                notificationEvent =
                    new NotificationEvent("Auto Load Balancing", serverId, "Auto Load Balancing succeeded",
                        "Auto Load Balancing succeeded", NotificationEvent.MessageType.info, "none");
                // else, report to the monitor collector
            } else {
                notificationEvent =
                    new NotificationEvent("Auto Load Balancing", serverId, "Auto Load Balancing failed",
                        "Auto Load Balancing failed", NotificationEvent.MessageType.error, "none");
                MonitorCollector.reportIssue(serverId, "An error occurred in Auto Load Balancing process.");
            }
            BaseServer.getBaseServer().publishToNotificationStream(notificationEvent);

            return true;
        } else {
            Log.LoadBalance.info("Not in load balancing process.");
            return false;
        }
    }

    /**
     * Check if an application is under load balance.
     * 
     * @param appId id of the application.
     * @return True if the application is under load balance, or False otherwise.
     */
    public boolean isAppUnderLoadBalance(UUID appId) {
        Map<UUID, String> appUnderLoadBalance = this.loadBalanceInfo.getAppUnderLoadBalance();
        return appUnderLoadBalance.containsKey(appId);
    }

    public void addAppUnderLoadBalance(UUID appId, String appFullName) throws MetaDataRepositoryException {
        this.loadBalanceInfo.addAppUnderLoadBalance(appId, appFullName);
        updateLoadBalanceInfo(this.loadBalanceInfo);
        Log.LoadBalance.info("Application {} now is under load balancing.", appFullName);
        // once app is recommended to be moved by auto load balance, add it to
        // recently moved app set
        addRecentlyMovedApp(appId);
    }

    public void removeAppUnderLoadBalance(UUID appId) throws MetaDataRepositoryException {
        this.loadBalanceInfo.removeAppUnderLoadBalance(appId);
        updateLoadBalanceInfo(this.loadBalanceInfo);
        // Falls back to the UUID string when the app is absent from appHealthMap.
        String appName = getAppName(appId);
        Log.LoadBalance.info("Application {} finished load balancing process.", appName);
    }

    /**
     * Update the latest server health map in ClusterHealthManager cache.
     * 
     * @param serverHealthMap latest server health map.
     */
    public void setServerHealthMap(Map<String, ServerHealth> serverHealthMap) {
        if (serverHealthMap == null || serverHealthMap.size() == 0) {
            return;
        }

        // Cleared only when a non-empty map arrives, so an empty or null update keeps the previous
        // snapshot; servers missing from the new map drop out, but their CPU history in
        // serverCpuRecord is kept.
        this.serverHealthMap.clear();
        for (Map.Entry<String, ServerHealth> entry : serverHealthMap.entrySet()) {
            ServerHealth serverHealth = entry.getValue();
            UUID serverId = serverHealth.getUuid();

            // Read on every entry, so a cpuAverageTime change takes effect on the next health
            // update; when it is absent the window is 300 seconds. The value is stored as seconds
            // by setMinCpuUsagePolicyConfigs.
            Map<String, Object> policyConfigs = this.loadBalanceInfo.getPolicyConfigs();
            long timeSpanSec = 300L;
            if (policyConfigs.containsKey("cpuAverageTime")) {
                timeSpanSec = ((Number)policyConfigs.get("cpuAverageTime")).longValue();
            }

            long currTime = System.currentTimeMillis();

            // A new server starts from a zero sum and an empty queue; the pair is written back
            // below, so the record persists across calls and keeps the sliding window per server.
            Pair<Float, Queue<CpuUsageData>> serverCpuData =
                this.serverCpuRecord.getOrDefault(serverId, new Pair<Float, Queue<CpuUsageData>>(0f, new LinkedList<>()));

            float sum = serverCpuData.first;
            Queue<CpuUsageData> dataQueue = serverCpuData.second;

            // The running sum is kept in step with the queue: each value is added once on offer
            // and subtracted once on eviction, so the average never has to re-scan the queue.
            sum += serverHealth.cpuRatePerCore;
            dataQueue.offer(new CpuUsageData(serverHealth.getCpuRatePerCore(), currTime));

            // Evicts from the head until the oldest sample is within the window; samples are
            // appended in time order, so the first one still inside ends the scan. A sample
            // exactly timeSpanSec old is kept because the test uses >=.
            while (dataQueue.size() > 0) {
                CpuUsageData dataPoint = dataQueue.peek();
                if (dataPoint.timestamp + timeSpanSec * 1000 >= currTime) {
                    break;
                }
                dataQueue.poll();
                sum -= dataPoint.value;
            }

            serverCpuData.first = sum;
            this.serverCpuRecord.put(serverId, serverCpuData);

            // The queue is never empty here, because this cycle's sample was offered above and its
            // timestamp equals currTime, so the eviction loop always stops before it; the average
            // covers only samples no older than timeSpanSec. Example: samples 40, 60, 80 inside a
            // 300 s window give sum 180 over 3 points, an average of 60.
            float avgCpuUsage = sum / dataQueue.size();
            serverHealth.updateCpuUsagePerCore(avgCpuUsage);
            this.serverHealthMap.put(serverId, serverHealth);
        }
    }

    public Map<UUID, ServerHealth> getServerHealthMap() {
        Map<UUID, ServerHealth> serverHealthMap = new HashMap<>();
        serverHealthMap.putAll(this.serverHealthMap);
        return serverHealthMap;
    }

    /**
     * Update the latest app health map.
     * 
     * @param appHealthMap latest app health map.
     * @throws MetaDataRepositoryException
     */
    public void setAppHealthMap(Map<String, AppHealth> appHealthMap) throws MetaDataRepositoryException {
        if (appHealthMap == null || appHealthMap.size() == 0) {
            return;
        }

        this.appHealthMap.clear();

        // Read once per call, unlike the server path; a missing cpuAverageTime falls back to 300
        // seconds.
        Map<String, Object> policyConfigs = this.loadBalanceInfo.getPolicyConfigs();
        long timeSpanSec = 300L;
        if (policyConfigs.containsKey("cpuAverageTime")) {
            timeSpanSec = ((Number)policyConfigs.get("cpuAverageTime")).longValue();
        }

        for (Map.Entry<String, AppHealth> entry : appHealthMap.entrySet()) {
            AppHealth appHealth = entry.getValue();

            // A name without a dot takes the authenticated user's default namespace, or null when
            // there is no user, before the system-namespace test.
            String[] namespaceAndName = splitNamespaceAndName(appHealth.getFqAppName());

            if (DeployUtility.isSystemNamespace(namespaceAndName[0])) {
                continue;
            }

            UUID appId = appHealth.getAppId();

            long currTime = System.currentTimeMillis();

            Pair<Float, Queue<CpuUsageData>> appCpuData =
                this.appCpuRecord.getOrDefault(appId, new Pair<Float, Queue<CpuUsageData>>(0f, new LinkedList<>()));

            float sum = appCpuData.first;
            Queue<CpuUsageData> dataQueue = appCpuData.second;

            sum += appHealth.getCpuRate();
            dataQueue.offer(new CpuUsageData(appHealth.getCpuRate(), currTime));

            while (dataQueue.size() > 0) {
                CpuUsageData dataPoint = dataQueue.peek();
                if (dataPoint.timestamp + timeSpanSec * 1000 >= currTime) {
                    break;
                }
                dataQueue.poll();
                sum -= dataPoint.value;
            }

            appCpuData.first = sum;
            this.appCpuRecord.put(appId, appCpuData);

            // Same invariant as for servers: the current sample is always in the queue, so the
            // division never sees zero. Apps in a system namespace are skipped before this point
            // and get no CPU history and no entry in appHealthMap.
            float avgCpuUsage = sum / dataQueue.size();
            appHealth.updateCpuRate(avgCpuUsage);
            this.appHealthMap.put(appHealth.getAppId(), appHealth);
        }
    }

    public Map<UUID, AppHealth> getAppHealthMap() {
        Map<UUID, AppHealth> appHealthMap = new HashMap<>();
        appHealthMap.putAll(this.appHealthMap);
        return appHealthMap;
    }

    /**
     * Try to get the app fullname by app id.
     * 
     * @param uuid application id.
     * @return application fullname if the application is found in apphealth
     *         map, or string of UUID if not found.
     */
    public String getAppName(UUID uuid) {
        AppHealth appHealth = this.appHealthMap.get(uuid);
        if (appHealth == null) {
            return uuid.getUUIDString();
        } else {
            return appHealth.getFqAppName();
        }
    }

    public void cleanServerHealthMap(UUID serverUuid) {
        this.serverHealthMap.remove(serverUuid);
    }

    public void cleanAppHealthMap(UUID appUuid) {
        this.appHealthMap.remove(appUuid);
    }

    /**
     * Set the policy to be used for auto load balance.
     * 
     * @param policyName the name of the policy to be used for auto load
     *            balance.
     * @throws MetaDataRepositoryException
     */
    public void setClusterAutoLoadBalancePolicy(LoadBalancePolicy.PolicyName policyName)
        throws MetaDataRepositoryException {
        this.loadBalanceInfo.setClusterLoadBalancePolicy(policyName);
        updateLoadBalanceInfo(this.loadBalanceInfo);

        Log.LoadBalance.info("Set cluster load balance policy to {}", policyName);
    }

    /**
     * Set applications that will not move during auto load balance.
     * 
     * @param exceptionApps exception app list.
     * @throws MetaDataRepositoryException
     */
    public void setAutoLoadBalanceExceptionApps(List<MetaInfo.Flow> exceptionApps) throws MetaDataRepositoryException {
        // A null or empty list returns without change, so this method cannot be used to clear the
        // exception list.
        if (exceptionApps == null || exceptionApps.size() == 0) {
            return;
        }

        Map<UUID, String> exceptionAppMap = new HashMap<>();
        for (MetaInfo.Flow app : exceptionApps) {
            exceptionAppMap.put(app.getUuid(), app.getFullName());
        }
        this.loadBalanceInfo.setExceptionApps(exceptionAppMap);
        updateLoadBalanceInfo(this.loadBalanceInfo);
    }

    /**
     * Add a list of apps to exception app list, so that these apps will not be
     * moved by auto load balance.
     * 
     * @param exceptionApps list of applications to be added to exception app
     *            list.
     * @throws MetaDataRepositoryException
     */
    public void addAutoLoadBalanceExceptionApps(List<MetaInfo.Flow> exceptionApps) throws MetaDataRepositoryException {
        if (exceptionApps == null || exceptionApps.isEmpty()) {
            Log.LoadBalance.debug("An empty exception apps list was given.");
            return;
        }

        this.loadBalanceInfo.addExceptionApp(exceptionApps);
        updateLoadBalanceInfo(this.loadBalanceInfo);
    }

    /**
     * Remove a list of apps from exception app list.
     * 
     * @param exceptionApps list of applications to be removed from exception
     *            app list.
     * @throws MetaDataRepositoryException
     */
    public void removeAutoLoadBalanceExceptionApps(List<MetaInfo.Flow> exceptionApps)
        throws MetaDataRepositoryException {
        // A null or empty list clears every exception app instead of doing nothing, unlike the add
        // method.
        if (exceptionApps == null || exceptionApps.isEmpty()) {
            this.loadBalanceInfo.setExceptionApps(new HashMap<>());
        } else {
            for (MetaInfo.Flow app : exceptionApps) {
                this.loadBalanceInfo.removeExceptionApp(app.getUuid());
            }
        }
        updateLoadBalanceInfo(this.loadBalanceInfo);
    }

    /**
     * Enables Cluster Auto Load Balancing.
     * 
     * @throws MetaDataRepositoryException
     */
    public void enableAutoLoadBalancing() throws MetaDataRepositoryException {
        this.loadBalanceInfo.enableClusterAutoLoadBalance();
        updateLoadBalanceInfo(this.loadBalanceInfo);

        Log.LoadBalance.info("Enabled cluster auto load balancing.");
    }

    /**
     * Disables Cluster Auto Load Balancing.
     * 
     * @throws MetaDataRepositoryException
     */
    public void disableAutoLoadBalance() throws MetaDataRepositoryException {
        this.loadBalanceInfo.setClusterLoadBalancePolicy(LoadBalancePolicy.PolicyName.MIN_APP_COUNT);

        // reset status to ON
        endLoadBalanceProcess(null);

        // disable
        this.loadBalanceInfo.disableClusterAutoLoadBalance();
        updateLoadBalanceInfo(this.loadBalanceInfo);

        Log.LoadBalance.info("Disabled cluster auto load balancing.");
    }

    public boolean isAutoLoadBalanceEnabled() {
        return this.loadBalanceInfo.isClusterAutoLoadBalanceEnabled();
    }

    /**
     * Get the latest LoadBalanceInfo.
     * 
     * @return latest LoadBalanceInfo of cluster.
     */
    public LoadBalanceInfo getLoadBalanceInfo() {
        return this.loadBalanceInfo;
    }

    /** Add an app to #RecentlyMovedApps set. */
    public void addRecentlyMovedApp(UUID appId) {
        String appName = getAppName(appId);
        recentlyMovedAppSet.put(appId, true);
        Log.LoadBalance.debug("app {}({}) is added to #RecentlyMovedApps. Now the map contains: {}", appName, appId,
            recentlyMovedAppSet.keySet());
    }

    /**
     * Check if a flow is eligible for Cluster Auto Load Balancing.
     * 
     * @param appId the id of the flow.
     * @return true if the flow is eligible for Cluster Auto Load Balancing, or
     *         false otherwise.
     * @throws MetaDataRepositoryException
     */
    public boolean isEligibleForAutoLoadBalance(UUID appId) throws MetaDataRepositoryException {
        // 1. check exception apps
        if (this.loadBalanceInfo.getExceptionAppIds().contains(appId)) {
            String appName = getAppName(appId);
            Log.LoadBalance.debug("Application {} is in exception app list, not eligible for auto load balancing.",
                appName);
            return false;
        }

        // 2. check the recently movement of this app
        Log.LoadBalance.debug("#RecentlyMovedApps: {}", recentlyMovedAppSet.keySet());
        if (recentlyMovedAppSet.containsKey(appId)) {
            String appName = getAppName(appId);
            Log.LoadBalance.debug(
                "Application {} is recently moved by the auto load balancing process, not eligible for moving.",
                appName);
            return false;
        }

        // 3. check the current status of the flow
        MetaInfo.StatusInfo statusInfo = FlowUtil.getCurrentStatus(appId);
        // An app with no known status passes this check; only a known non-RUNNING status excludes
        // it.
        if (statusInfo != null && statusInfo.status != MetaInfo.StatusInfo.Status.RUNNING) {
            String appName = getAppName(appId);
            Log.LoadBalance.debug("Application {} is not in RUNNING status, not eligible for auto load balancing.",
                appName);
            return false;
        }

        // 4. check the load level of this app
        AppHealth appHealth = this.appHealthMap.get(appId);
        // Apps with no health entry, such as system apps, pass this check.
        if (appHealth != null && appHealth.getLoadLevel() == MetaInfo.Flow.LoadLevel.HIGH) {
            String appName = getAppName(appId);
            Log.LoadBalance.debug("Application {} LoadLevel is HIGH, not eligible for auto load balancing.", appName);
            return false;
        }

        // 5. check if the flow has a very old checkpoint
        // if the target app doesn't have a checkpoint, or the checkpoint is new
        // enough, it is good to go
        ApplicationCheckpoint checkpoint = MetadataRepository.getINSTANCE().getAppCheckpointForFlow(appId,
            WASecurityManager.get().getTOKEN());
        // An app with no checkpoint is eligible; one whose checkpoint is older than the protection
        // interval is not. Example: a 3600 s interval excludes a checkpoint taken more than an
        // hour ago.
        if (checkpoint != null && checkpoint.getTimestamp() < System.currentTimeMillis()
            - this.loadBalanceInfo.getOldCheckpointProtectionSec() * 1000) {
            String appName = getAppName(appId);
            Log.LoadBalance.debug("Application {} has an old checkpoint, not eligible for auto load balancing.",
                appName);
            return false;
        }

        return true;
    }

    public void updateLoadBalanceInfo(LoadBalanceInfo loadBalanceInfo) throws MetaDataRepositoryException {
        MetadataRepository.getINSTANCE().updateLoadBalanceInfo(loadBalanceInfo, WASecurityManager.get().getTOKEN());
    }
}
