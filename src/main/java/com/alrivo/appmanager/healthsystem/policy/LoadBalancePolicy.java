/*
 * Defines the shared contract and helpers for auto load balancing policies: config key names and
 * allowed-key lists, the PolicyName enum with its integer and text forms, and abstract methods
 * that pick an app to move and the servers to deploy it on. Subclasses can use getNodeAppMap to
 * see which apps each managed node holds. They can use isDeploymentStrategyAllowed, which reads
 * app metadata from the repository, to filter out apps that cannot be moved.
 */
package com.alrivo.appmanager.healthsystem.policy;

import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;
import com.alrivo.appmanager.AppContext;
import com.alrivo.exception.ServerException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.DeploymentStrategy;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.DeployUtility;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract  class LoadBalancePolicy {

    public static final String POLICY_APP_COUNT         = "applicationCount";
    public static final String POLICY_CPU_USAGE         = "cpuUsage";

    //operation which indicates how the system has to treat the exception apps set in LoadBalanceInfo
    public static final String EXCEPTIONAPPS_OPERATION  = "exceptionAppsOperation";

    // Universal configs
    public static final String OLD_CHECKPOINT_PROTECTION = "checkpointAge";
    public static final String APP_BOUNCE_PROTECTION     = "bounceProtectionInterval";
    public static final String LOAD_BALANCE_SCHEDULE     = "loadBalanceSchedule";

    // Policy specific configs
    public static final String SERVER_MIN_CPU_USAGE     = "eligibilityThreshold";
    public static final String SERVER_MAX_CPU_USAGE     = "overloadThreshold";

    public static final String MIN_CPU_USAGE_TOLERANCE  = "cpuTolerance";
    public static final String MIN_CPU_USAGE_TIME_SPAN  = "cpuAverageTime";

    public static final float DEFAULT_SERVER_MAX_CPU_USAGE = 0.8F;

    /**
     * Key names are grouped as accepted for every policy and as specific to the CPU policy. Only
     * the key strings are listed here, with no types or ranges.
     */
    public static final String[] allowedUniversalConfigs = {
            OLD_CHECKPOINT_PROTECTION,
            APP_BOUNCE_PROTECTION,
            LOAD_BALANCE_SCHEDULE
    };

    public static final String[] allowedCpuPolicyConfigs = {
            SERVER_MIN_CPU_USAGE,
            SERVER_MAX_CPU_USAGE,
            MIN_CPU_USAGE_TOLERANCE,
            MIN_CPU_USAGE_TIME_SPAN
    };

    /**
     * The integer codes start at 1. toString gives "applicationCount" and "cpuUsage" for the count
     * and CPU policies, and the constant name for DEPLOY_ON_OLDEST_SERVER.
     */
    public enum PolicyName {
        DEPLOY_ON_OLDEST_SERVER(1),
        MIN_APP_COUNT(2),
        MIN_CPU_USAGE(3);

        private final int value;

        private PolicyName(int val) {
            value = val;
        }

        public int toValue() {
            return value;
        }

        public static PolicyName fromValue(Number val) {
            if (val == null)
                return null;
            for(PolicyName name : PolicyName.values()) {
                if(val.intValue() == name.toValue()) {
                    return name;
                }
            }

            return null;
        }

        /**
         * After trimming, this matches the toString text or the constant name ignoring case, or
         * the exact code digits. So "cpuusage", "min_cpu_usage" and "3" all yield MIN_CPU_USAGE;
         * no match gives null.
         */
        public static PolicyName fromValue(String val) {
            if (val == null) {
                return null;
            }
            val = val.trim();
            for (PolicyName name : PolicyName.values()) {
                if (val.equalsIgnoreCase(name.toString())
                        || val.equalsIgnoreCase(name.name())
                        || val.equals(String.valueOf(name.toValue()))) {
                    return name;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            switch (this) {
                case MIN_APP_COUNT: return POLICY_APP_COUNT;
                case MIN_CPU_USAGE: return POLICY_CPU_USAGE;
                default: return super.toString();
            }
        }
    }

    protected LoadBalancePolicy(){}

    public abstract PolicyName getPolicyName();

    public abstract Pair<UUID, AppContext> getAppToBeRedeployed(ISet<UUID> managedNodes, IMap<UUID, AppContext> managedApplications)
            throws MetaDataRepositoryException, ServerException;

    public abstract List<UUID> getServerForDeployment(MetaInfo.DeploymentGroup dg, Map<UUID, Long> appDeploymentMap, List<UUID> serverIds);

    /**
     * Every managed node gets an entry, even an empty one, and system apps are skipped. Each
     * managed node an app runs on gets the app in its set and adds one to the total, while nodes
     * outside managedNodes are ignored. Example: app A on managed N1 and N2 plus unmanaged N3
     * gives a total of 2, with A in the sets of both N1 and N2. The total therefore counts
     * placements, not distinct apps.
     */
    public Pair<Integer, Map<UUID, Set<UUID>>> getNodeAppMap(ISet<UUID> managedNodes, IMap<UUID, AppContext> managedApplications) {

        int totalApps = 0;
        Map<UUID, Set<UUID>> nodeAppMap = new HashMap<>();
        for(UUID serverId : managedNodes){
            nodeAppMap.put(serverId, new HashSet<>());
        }

        for (Map.Entry<UUID, AppContext> entry : managedApplications.entrySet()) {
            if (DeployUtility.isSystemApp(entry.getValue().getAppName())) {
                continue;
            }
            for (UUID serverId : entry.getValue().getNodesDeployedOn()){
                Set<UUID> apps = nodeAppMap.get(serverId);
                if(apps != null) {
                    totalApps++;
                    apps.add(entry.getValue().getAppId());
                }
            }
        }

        return new Pair<>(totalApps, nodeAppMap);
    }

    /**
     * Logs why and returns false when the app's flow metadata is missing or has no deployment
     * detail. It also returns false when the strategy is ON_ALL, or when the deployment group is
     * unknown or has at most one member. Only an app that passes all four checks gets true, and
     * repository errors propagate as exceptions.
     */
    public boolean isDeploymentStrategyAllowed(UUID appId) throws MetaDataRepositoryException, ServerException {
        MetaInfo.Flow flow = (MetaInfo.Flow)
                MetadataRepository.getINSTANCE().getMetaObjectByUUID(appId, Server.getServer().sessionID);
        if (flow == null) {
            Log.LoadBalance.info("App MetaInfo not exists: {}", appId);
            return false;
        }

        MetaInfo.Flow.Detail detail = DeployUtility.haveDeploymentDetail(flow, null);
        if (detail == null) {
            Log.LoadBalance.info("App {} deployment detail not found.", appId);
            return false;
        }

        // Check Deployment strategy
        if (detail.strategy == DeploymentStrategy.ON_ALL) {
            Log.LoadBalance.info("App {} is deployed ON ALL, not eligible for auto load balancing.", appId);
            return false;
        }

        MetaInfo.DeploymentGroup dg = DeployUtility.getDeploymentGroupByID(detail.deploymentGroup);
        if (dg == null || dg.groupMembers.size() <= 1) {
            Log.LoadBalance.info("App {} Deployment Group {} does not have enough server for auto load balancing.",
                    appId, (dg == null ? "" : dg));
            return false;
        }

        return true;
    }
}
