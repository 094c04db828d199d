/*
 * Drives automatic load balancing by moving one app at a time off a node. Node-added, high-CPU and
 * schedule symptoms start a run only after passing a chain of checks: balancing is enabled, no run
 * is in progress, the time is inside the schedule window, the CPU cool-down has passed and a spare
 * server exists. The policy then picks a node and app, and a stop event is sent for it. Each
 * finished redeploy makes the policy pick the next app until it returns none. State lives in the
 * manager's LoadBalanceInfo and in two Hazelcast collections.
 */
package com.alrivo.appmanager.healthsystem.resolver;

import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;
import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.healthsystem.HealthIssueResolverManager;
import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicyFactory;
import com.alrivo.exception.ServerException;
import com.alrivo.health.ServerHealth;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.monitor.MonitorCollector;
import com.alrivo.utility.Log;
import com.alrivo.utility.TimeRange;
import com.alrivo.uuid.UUID;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadBalanceResolver extends HealthIssueResolver {

    final private Logger logger = LogManager.getLogger(LoadBalanceResolver.class);

    /**
     * Minimum wait after the last load-balance run ends before a high-CPU symptom may start
     * another one.
     */
    private static final long DEFAULT_COOL_DOWN_MILLI_SEC = 300000; // 5 min
    private static final long MILLI_SEC_IN_ONE_MIN = 60000; //1 minute

    /**
     * Distributed Hazelcast map and set, looked up by name at construction, which the policy reads
     * to choose the node and app to move.
     */
    private IMap<UUID, AppContext> managedApplications = HazelcastSingleton.get().getMap("#AppManagerManagedApplications");
    private ISet<UUID> managedNodes = HazelcastSingleton.get().getSet("#AppManagerManagedNodes");
    public LoadBalanceResolver(HealthIssueResolverManager healthIssueResolverManager) {
        super(healthIssueResolverManager);
    }

    @Override
    public void resolve(Symptom symptom) throws MetaDataRepositoryException, ServerException {
        Symptom.SymptomType symptomType = symptom.getSymptomType();
        // Symptom types not listed here, such as NODE_HIGH_MEMORY_USAGE, fall to the default and
        // are ignored.
        switch (symptomType) {
            case NODE_ADDED:
            case NODE_HIGH_CPU_USAGE:
            case REBALANCE_SCHEDULE_REACHED:
                rebalanceLoad(symptom);
                break;
            case APP_LOAD_BALANCE_REDEPLOY_FINISHED:
                checkResourceUsageAndContinueLoadBalancing(symptom);
                break;
            default:
                break;

        }
    }



    private void rebalanceLoad(Symptom symptom) throws MetaDataRepositoryException, ServerException {
        if (!healthIssueResolverManager.isAutoLoadBalanceEnabled()) {
            Log.LoadBalance.debug("Auto load balance is not enabled.");
            return;
        }

        Log.LoadBalance.info("Resolving symptom: {}",symptom);

        LoadBalanceInfo loadBalanceInfo = healthIssueResolverManager.getLoadBalanceInfo();

        // An active run is never restarted; a new symptom arriving while the status is IN_PROGRESS
        // is dropped, not queued.
        if (loadBalanceInfo.getStatus() == LoadBalanceInfo.LoadBalanceStatus.IN_PROGRESS) {
            Log.LoadBalance.info("Already in load balancing process, ignored symptom: {}",symptom);
            return;
        }

        TimeRange loadBalanceSchedule = loadBalanceInfo.getAutoLoadBalanceSchedule();
        // A null schedule means no time restriction; otherwise symptoms outside the range are
        // dropped.
        if (loadBalanceSchedule != null && !loadBalanceSchedule.isCurrentTimeInTimeRange()) {
            Log.LoadBalance.info("Auto load balance is scheduled {}",loadBalanceSchedule);
            return;
        }

        LoadBalancePolicy policy = LoadBalancePolicyFactory.getLoadBalancePolicyByName(loadBalanceInfo.getClusterPolicyName(),
                loadBalanceInfo.getPolicyConfigs());

        // The cool-down applies only to high-CPU symptoms. Example: a run that ended 120000 ms ago
        // leaves 180000 ms, logged as 3 minutes; integer division truncates, so 150000 ms left is
        // logged as 2.
        if (symptom.getSymptomType() == Symptom.SymptomType.NODE_HIGH_CPU_USAGE) {
            long millisecPassedAfterLoadBalance = System.currentTimeMillis() - loadBalanceInfo.getLoadBalanceEndTime();
            if (millisecPassedAfterLoadBalance < DEFAULT_COOL_DOWN_MILLI_SEC) {
                Log.LoadBalance.info("Resolving {}. But auto Load Balance process was just finished, " +
                                "waiting for {} minutes before next trial.",
                        () -> symptom.getSymptomType(),
                        () -> (DEFAULT_COOL_DOWN_MILLI_SEC - millisecPassedAfterLoadBalance) / MILLI_SEC_IN_ONE_MIN);
                return;
            }
        }

        // Only high-CPU symptoms reach this test, since resolve routes just three types here;
        // NODE_ADDED and schedule symptoms skip it.
        if (symptom.getSymptomType() != Symptom.SymptomType.NODE_ADDED
        && symptom.getSymptomType() != Symptom.SymptomType.REBALANCE_SCHEDULE_REACHED) {
            Map<UUID, ServerHealth> serverHealthMap = Server.getServer().getAppManager().getHealthSystem().getServerHealthMap();
            boolean hasSpareServer = false;
            // A spare server needs at least two entries in the health map and one whose CPU rate
            // per core is below the configured maximum; a null or single-entry map counts as no
            // spare, so the run is skipped.
            if (serverHealthMap != null && serverHealthMap.size() > 1) {
                Float serverMaxCpuUsage = loadBalanceInfo.getServerMaxCpuUsage();
                for (Map.Entry <UUID, ServerHealth> entry: serverHealthMap.entrySet()) {
                    ServerHealth serverHealth = entry.getValue();
                    if (serverHealth.getCpuRatePerCore() < serverMaxCpuUsage) {
                        hasSpareServer = true;
                        break;
                    }
                }
            }
            if (!hasSpareServer) {
                Log.LoadBalance.info("No spare servers available for auto load balancing.");
                return;
            }
        }

        Pair<UUID, AppContext> nodeAppToBeRedeployed = policy.getAppToBeRedeployed(managedNodes, managedApplications);
        if (nodeAppToBeRedeployed != null) {

            Log.LoadBalance.info("Current policy: {}, app {} on server {} needs to be redeployed.",
                    policy, nodeAppToBeRedeployed.second.getAppName(), nodeAppToBeRedeployed.first);

            // This is called before the first stop event is sent; follow-up redeploy symptoms go
            // to checkResourceUsageAndContinueLoadBalancing, which does not call it again.
            healthIssueResolverManager.startLoadBalanceProcess();
            triggerLoadBalanceProcess(nodeAppToBeRedeployed);
        } else {
            Log.LoadBalance.info("No eligible app for load rebalancing or current load distribution doesn't meet the rebalancing criteria.");
        }
    }

    /**
     * Continues a running load balance after one app's redeploy has finished: it closes that app's
     * redeploy, then asks the policy for the next move. Unlike rebalanceLoad, it checks no
     * schedule, cool-down or spare server.
     */
    private void checkResourceUsageAndContinueLoadBalancing(Symptom symptom) throws MetaDataRepositoryException, ServerException {
        MonitorCollector.reportWarning(symptom.getAppId(), "Rebalancing complete");
        healthIssueResolverManager.endAppRedeployProcess(symptom.getAppId());
        LoadBalanceInfo loadBalanceInfo = healthIssueResolverManager.getLoadBalanceInfo();

        if (!healthIssueResolverManager.isAutoLoadBalanceEnabled()) {
            Log.LoadBalance.info("Auto load balancing is disabled, the process is ended.");
            return;
        }

        Log.LoadBalance.info("Resolving symptom: {}",symptom);

        LoadBalancePolicy policy = LoadBalancePolicyFactory.getLoadBalancePolicyByName(loadBalanceInfo.getClusterPolicyName(),
                loadBalanceInfo.getPolicyConfigs());

        Pair<UUID, AppContext> nodeAppToBeRedeployed = policy.getAppToBeRedeployed(managedNodes, managedApplications);

        // When no further app is to be moved, the process ends with a null cause, whereas
        // LoadBalanceErrorResolver passes the failure details.
        if (nodeAppToBeRedeployed == null) {
            healthIssueResolverManager.endLoadBalanceProcess(null);
            return;
        }

        triggerLoadBalanceProcess(nodeAppToBeRedeployed);
    }

    /**
     * Sends LOAD_BALANCE_STOP for the app on its current node, then records the app as under load
     * balance; the pair's first element is the node id and the second is the app context.
     */
    private void triggerLoadBalanceProcess(Pair<UUID, AppContext> nodeAppToBeRedeployed) throws MetaDataRepositoryException {

        final UUID serverId = nodeAppToBeRedeployed.first;
        final UUID appId = nodeAppToBeRedeployed.second.getAppId();
        final String appName = nodeAppToBeRedeployed.second.getAppName();

        Log.LoadBalance.info("Application {} need to be moved out from node {}", appName, serverId);

        healthIssueResolverManager.sendLoadBalanceEvent(appId, serverId, Event.EventAction.LOAD_BALANCE_STOP);
        healthIssueResolverManager.addAppUnderLoadBalance(appId, appName);
    }
}
