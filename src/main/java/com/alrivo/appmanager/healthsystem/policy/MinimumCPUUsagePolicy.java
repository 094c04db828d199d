/*
 * Balances application load across cluster nodes by CPU usage, both when picking an app to move
 * off a node and when picking a node for a new deployment. getAppToBeRedeployed asks
 * getOrderedCpuUsageInfo for a cluster CPU total, a queue of nodes ordered busiest first and, for
 * each node, a queue of its apps ordered lightest first. It then walks the nodes from the busiest,
 * looking for one app whose move would bring that node nearer the cluster average.
 * getServerForDeployment picks the deployment group member with the lowest per-core CPU rate, and
 * hands the choice to the MIN_APP_COUNT policy when no server health is known. Health data is read
 * from the app manager's health system on each call, so nothing but the constructor values is kept
 * between calls.
 */
package com.alrivo.appmanager.healthsystem.policy;

import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;
import com.alrivo.analytics.utilities.tuples.Triple;
import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.AppManager;
import com.alrivo.exception.ServerException;
import com.alrivo.health.AppHealth;
import com.alrivo.health.ServerHealth;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.Flow.LoadLevel;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinimumCPUUsagePolicy extends LoadBalancePolicy {

    Logger logger = LogManager.getLogger(MinimumCPUUsagePolicy.class);

    private static final String SERVER_CPU_USAGE_PQ = "serverCpuUsagePq";
    private static final String SERVER_APP_CPU_USAGE = "serverAppCpuUsage";
    private static final String CLUSTER_CPU_USAGE = "clusterCpuUsage";
    /**
     * Margin around the average node CPU usage: a node counts as overloaded only at or above
     * average plus delta, and a move is rejected if it would leave the node at or below average
     * minus delta.
     */
    private float delta;
    private long timeSpan;

    public MinimumCPUUsagePolicy(float delta, long timeSpan) {
        this.delta = delta;
        this.timeSpan = timeSpan;
    }

    @Override
    public PolicyName getPolicyName() {
        return PolicyName.MIN_CPU_USAGE;
    }

    @Override
    public Pair<UUID, AppContext> getAppToBeRedeployed(ISet<UUID> managedNodes,
            IMap<UUID, AppContext> managedApplications)
            throws MetaDataRepositoryException, ServerException {
        // Only the node-to-apps map is used here; its keys limit which nodes
        // getOrderedCpuUsageInfo counts.
        Pair<Integer, Map<UUID, Set<UUID>>> countAndMap = getNodeAppMap(managedNodes, managedApplications);
        // totalNodes counts every managed node, while the cluster total sums only nodes that are
        // in nodeAppMap and have a CPU reading, so the average divides by all managed nodes.
        int totalNodes = managedNodes.size();
        Map<UUID, Set<UUID>> nodeAppMap = countAndMap.second;
        Pair<UUID, AppContext> appToBeRedeployed = null;

        final AppManager appManager = Server.getServer().getAppManager();
        // Without an app manager there is no health system to read, so no redeployment is
        // proposed.
        if (appManager == null) {
            return null;
        }

        Map<UUID, ServerHealth> serverHealthMap = Server.getServer().getAppManager().
                getHealthSystem().getServerHealthMap();
        Map<UUID, AppHealth> appHealthMap = Server.getServer().getAppManager().
                getHealthSystem().getAppHealthMap();
        LoadBalanceInfo loadBalanceInfo = Server.getServer().getAppManager().getHealthSystem().
                getLoadBalanceInfo();

        Map<String, Object> orderedCpuUsageInfo = getOrderedCpuUsageInfo(serverHealthMap,
                appHealthMap,
                nodeAppMap);

        PriorityQueue<Pair<UUID, Float>> serverCpuUsagePq = (PriorityQueue)orderedCpuUsageInfo.get(
                SERVER_CPU_USAGE_PQ);
        Map<UUID, PriorityQueue<Triple<UUID, Float, LoadLevel>>> serverAppCpuUsage = (Map)orderedCpuUsageInfo.get(
                SERVER_APP_CPU_USAGE);
        Float clusterCpuUsage = (Float)orderedCpuUsageInfo.get(CLUSTER_CPU_USAGE);
        Log.LoadBalance.debug("Cluster CPU usage: {}, Node CPU usage: {}", clusterCpuUsage,
                serverCpuUsagePq);

        float serverMinCpuUsage = loadBalanceInfo.getServerMinCpuUsage();

        Float avgCpuUsage = clusterCpuUsage / totalNodes;

        // A zero average means the counted nodes report no CPU in total, so there is nothing to
        // balance.
        if (avgCpuUsage ==  0) {
            return null;
        }

        // Each pass takes the next busiest node. A node is skipped when it has at most one app,
        // has no eligible app, or its lightest eligible app fails the checks below; only that one
        // app is tried per node. The loop ends when the queue is empty, when a node falls below
        // the thresholds, or when an app is chosen.
        do {
            if (serverCpuUsagePq.isEmpty()) {
                break;
            }

            Pair<UUID, Float> busiestServer = serverCpuUsagePq.poll();

            // The queue yields busiest first, so once one node is below avg + delta or
            // serverMinCpuUsage every remaining node is too, and the search stops. Example:
            // average 0.5, delta 0.1, min 0.6: a node at 0.55 stops the loop, while a node at 0.65
            // goes on.
            if (busiestServer.second < avgCpuUsage + delta || busiestServer.second < serverMinCpuUsage) {
                Log.LoadBalance.debug("The server {} is not under heavy load, current CPU usage: {}.",
                        busiestServer.first, busiestServer.second);
                break;
            }

            PriorityQueue<Triple<UUID, Float, LoadLevel>> appsOnTheBusiestServer
                    = serverAppCpuUsage.get(busiestServer.first);

            // Nodes with no apps have no queue at all (null), and a node's lone app is never
            // moved.
            if (appsOnTheBusiestServer == null || appsOnTheBusiestServer.size() <= 1) {
                Log.LoadBalance.debug("The server {} doesn't have more than 1 app running.",
                        busiestServer.first);
                continue;
            }

            Log.LoadBalance.debug("Node: {}, App CPU usage: {}", busiestServer.first, appsOnTheBusiestServer);

            // Apps come off non-HIGH first, then lightest first. Apps reporting zero CPU
            // (including those with no health record), apps not eligible for auto load balance,
            // and apps whose deployment strategy is not allowed are discarded. This continues
            // until an acceptable app is found or the queue runs out.
            Triple<UUID, Float, LoadLevel> lightestApp = appsOnTheBusiestServer.poll();

            while(lightestApp != null &&
                    (
                        lightestApp.second == 0 ||
                        !Server.getServer().getAppManager().getClusterHealthManager().isEligibleForAutoLoadBalance(lightestApp.first) ||
                        !isDeploymentStrategyAllowed(lightestApp.first)
                    )
            ) {
                lightestApp = appsOnTheBusiestServer.poll();
            }

            if (lightestApp == null) {
                Log.LoadBalance.debug("The server {} doesn't have any eligible app.", busiestServer.first);
                continue;
            }

            AppContext appContext = managedApplications.get(lightestApp.first);

            // An app with no entry in managedApplications has no context to return, so this node
            // is skipped.
            if (appContext ==  null) {
                continue;
            }

            Log.LoadBalance.debug("Found the eligible lightest app: {}({}) on server [{}] with average CPU usage: {}, Load Level: {}",
                    appContext.getAppName(), lightestApp.first, busiestServer.first, lightestApp.second, lightestApp.third);

            if (appToBeRedeployed != null) {
                continue;
            }

            Float newCpuUsage = busiestServer.second - lightestApp.second;

            // Rejects a move that would drop the node to or below average minus delta. Example:
            // average 0.5, delta 0.1, node 0.8: an app at 0.4 leaves 0.4 ≤ 0.4 and is rejected,
            // whereas an app at 0.2 leaves 0.6 and is chosen.
            if (newCpuUsage <= avgCpuUsage - delta) {
                continue;
            }

            // Pairs the node the app is to leave with that app's context.
            appToBeRedeployed = new Pair<>(busiestServer.first, appContext);

            break;

        } while (true);

        return appToBeRedeployed;
    }

    @Override
    public List<UUID> getServerForDeployment(final MetaInfo.DeploymentGroup dg,
                                             final Map<UUID, Long> appDeploymentMap,
                                             List<UUID> serverIds) {

        final AppManager appManager = Server.getServer().getAppManager();

        Map<UUID, ServerHealth> serverHealthMap = null;
        LoadBalanceInfo loadBalanceInfo = null;

        // With no app manager, server health stays null and only the thresholds are read from the
        // metadata repository; a failed read leaves loadBalanceInfo null.
        if (appManager != null) {
            serverHealthMap = appManager.getHealthSystem().getServerHealthMap();
            loadBalanceInfo = appManager.getHealthSystem().getLoadBalanceInfo();
        } else {
            try {
                loadBalanceInfo = MetadataRepository.getINSTANCE().getLoadBalanceInfo(
                        Server.getServer().sessionID);
            } catch (MetaDataRepositoryException e) {
                logger.warn("Failed to get LoadBalanceInfo.");
            }
        }

        // With no per-node CPU data there is nothing to compare, so the choice falls to the
        // app-count policy.
        if (serverHealthMap == null || serverHealthMap.size() == 0) {
            Log.LoadBalance.debug("Server health is not available, using default policy {} to select a server for deployment.",
                    PolicyName.MIN_APP_COUNT);
            LoadBalancePolicy defaultPolicy = LoadBalancePolicyFactory.getLoadBalancePolicyByName(PolicyName.MIN_APP_COUNT,
                    null);
            return defaultPolicy.getServerForDeployment(dg, appDeploymentMap, serverIds);
        }

        UUID leastBusyServer = null;
        float cpuUsageOnLeastBusyServer = Float.MAX_VALUE;
        // Without load balance info the maximum threshold defaults to 0.8.
        float serverMaxCpuUsage = loadBalanceInfo == null ? 0.8f : loadBalanceInfo.getServerMaxCpuUsage();

        // Only group members that are also in serverIds are candidates. A member without a health
        // record counts as 0 CPU, so it beats any node reporting usage. The comparison is strict,
        // so on a tie the first member met in the key set's iteration order wins.
        for (UUID server : dg.groupMembers.keySet()) {
            if (serverIds.contains(server)) {
                float cpuUsage;
                ServerHealth serverHealth = serverHealthMap.get(server);

                if (serverHealth != null) {
                    cpuUsage = serverHealth.getCpuRatePerCore();
                } else {
                    cpuUsage = 0;
                }

                if (cpuUsage < cpuUsageOnLeastBusyServer) {
                    leastBusyServer = server;
                    cpuUsageOnLeastBusyServer = cpuUsage;
                }
            }
        }

        final List<UUID> servers = new ArrayList<>();

        if (leastBusyServer != null) {
            // The threshold only triggers a warning: the least busy node is still returned even at
            // or above the maximum.
            if (cpuUsageOnLeastBusyServer >= serverMaxCpuUsage) {
                Log.LoadBalance.warn("CPU usage for all servers in the DG are above the max CPU threshold.");
            }
            servers.add(leastBusyServer);
        }

        // The list is empty when no group member is in serverIds, otherwise it holds exactly one
        // node.
        return servers;
    }

    /**
     * Returns a map keyed by the three class constants (a Float total, the server queue and the
     * per-server app queues); getAppToBeRedeployed casts the values back by those keys, so the
     * types put here must match those casts.
     */
    private Map<String, Object> getOrderedCpuUsageInfo(Map<UUID, ServerHealth> serverHealthMap,
            Map<UUID, AppHealth> appHealthMap,
            Map<UUID, Set<UUID>> nodeAppMap) {
        // Busiest server (highest CPU usage) comes first
        PriorityQueue<Pair<UUID, Float>> serverCpuUsagePq = new PriorityQueue<>((o1, o2) -> {
            // Compares by the sign of the difference instead of casting it to int, since a gap
            // such as 0.2 would truncate to 0 and count as equal; a node at 0.7 is polled before
            // one at 0.3.
            return o1.second - o2.second < 0 ? 1 : (o1.second - o2.second > 0 ? -1 : 0);
        });
        Map<UUID, PriorityQueue<Triple<UUID, Float, LoadLevel>>> serverAppCpuUsage = new HashMap<>();
        Float clusterCpuUsage = 0F;

        for (Map.Entry<UUID, ServerHealth> entry : serverHealthMap.entrySet()) {
            UUID serverId = entry.getKey();

            // Only nodes that are keys of nodeAppMap add to the cluster total or enter the queue.
            if (!nodeAppMap.containsKey(serverId)) {
                Log.LoadBalance.debug("Not a node of interest {}", serverId);
                continue;
            }

            Float nodeCpuUsage = entry.getValue().getCpuRatePerCore();

            // A node without a CPU reading is left out of the total and the queue, but still
            // counts toward totalNodes in the caller.
            if (nodeCpuUsage ==  null) {
                Log.LoadBalance.debug("No record for CPU usage for server {}", serverId);
                continue;
            }

            clusterCpuUsage += nodeCpuUsage;

            Pair<UUID, Float> serverCpuUsagePair = new Pair<>(serverId, nodeCpuUsage);

            // A node with a reading enters the queue and the total even if it has no apps; it then
            // gets no app queue, and the caller finds null for it and moves on.
            serverCpuUsagePq.offer(serverCpuUsagePair);

            // Apps not at HIGH load level come first, then by lowest CPU usage
            PriorityQueue<Triple<UUID, Float, LoadLevel>> appCpuUsagePq = new PriorityQueue<>((o1, o2) -> {
                // Example: a HIGH app at 0.1 and a non-HIGH app at 0.5 give the 0.5 app first;
                // among apps on the same side of HIGH, lower CPU comes first, and NOT_AVAILABLE
                // sorts with non-HIGH.
                if (o1.third == LoadLevel.HIGH && o2.third != LoadLevel.HIGH) {
                    return 1;
                } else if (o1.third != LoadLevel.HIGH && o2.third == LoadLevel.HIGH) {
                    return -1;
                }
                return o1.second - o2.second < 0 ? -1 : (o1.second - o2.second > 0 ? 1 : 0);
            });

            Set<UUID> appsOnThisNode = nodeAppMap.get(serverId);

            if (appsOnThisNode == null || appsOnThisNode.isEmpty()) {
                continue;
            }

            for (UUID appId : appsOnThisNode) {
                AppHealth appHealth = appHealthMap.get(appId);
                // An app with no health record enters the queue with CPU 0 and level
                // NOT_AVAILABLE, and that zero CPU makes the caller skip it.
                Float appCpuUsage = 0F;
                LoadLevel loadLevel = LoadLevel.NOT_AVAILABLE;

                if (appHealth != null) {
                    loadLevel = appHealth.getLoadLevel();
                    appCpuUsage = appHealth.getCpuRate();

                    if (appCpuUsage == null) {
                        appCpuUsage = 0F;
                    }
                }
                appCpuUsagePq.offer(new Triple<>(appId, appCpuUsage, loadLevel));
            }

            serverAppCpuUsage.put(serverId, appCpuUsagePq);
        }

        Map<String, Object> resultSet = new HashMap<>();
        resultSet.put(CLUSTER_CPU_USAGE, clusterCpuUsage);
        resultSet.put(SERVER_CPU_USAGE_PQ, serverCpuUsagePq);
        resultSet.put(SERVER_APP_CPU_USAGE, serverAppCpuUsage);

        return resultSet;
    }
}
