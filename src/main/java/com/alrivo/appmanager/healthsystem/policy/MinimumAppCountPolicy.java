/*
 * Balances by app count. getAppToBeRedeployed finds a node holding more placements than the
 * rounded-up average and returns it with its first app that passes the eligibility checks, but
 * only if some node sits below that average. getServerForDeployment picks the deployment group
 * member, among those in the given server list, with the fewest apps still under the group's
 * limit.
 */
package com.alrivo.appmanager.healthsystem.policy;

import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;
import com.alrivo.appmanager.AppContext;
import com.alrivo.exception.ServerException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Auto load balance policy: maintain application count on each server
 */
public class MinimumAppCountPolicy extends LoadBalancePolicy {
    Logger logger = LogManager.getLogger(MinimumAppCountPolicy.class);

    public MinimumAppCountPolicy() {}

    @Override
    public PolicyName getPolicyName() {
        return PolicyName.MIN_APP_COUNT;
    }

    @Override
    public Pair<UUID, AppContext> getAppToBeRedeployed(ISet<UUID> managedNodes,
                                                       IMap<UUID, AppContext> managedApplications)
            throws MetaDataRepositoryException, ServerException {

        Pair<Integer, Map<UUID, Set<UUID>>> countAndMap = getNodeAppMap(managedNodes, managedApplications);
        final int totalApps = countAndMap.first;
        final int totalNodes = managedNodes.size();
        Map<UUID, Set<UUID>> nodeAppMap = countAndMap.second;

        // Expected apps per node, rounded up; only nodes running more than this
        // are candidates for moving an app away
        int avgAppsOnEachNode = (totalApps + totalNodes - 1) / totalNodes;
        Log.LoadBalance.debug("Total nodes in the cluster: {}; total apps in the cluster: {}; expected apps on each node: {}",
                totalNodes, totalApps, avgAppsOnEachNode);

        // Example: counts 5, 2 and 0 make 7 placements and an average of (7+2)/3 = 3. Only the
        // node with 5 is a candidate, and because the least count, 0, is below 3, its first
        // eligible app is returned. The candidate comes from the first qualifying node in map
        // iteration order.
        Pair<UUID, AppContext> appToBeRedeployed = null;
        int leastAppCount = Integer.MAX_VALUE;
        for(Map.Entry<UUID, Set<UUID>> entry : nodeAppMap.entrySet()){
            int appsOnThisNode = entry.getValue().size();
            if(leastAppCount > appsOnThisNode) {
                leastAppCount = appsOnThisNode;
            }

            if(appsOnThisNode < 1 || appsOnThisNode <= avgAppsOnEachNode) {
                Log.LoadBalance.debug("Skipping server {} since there's only {} apps on the node. Avg: {}",
                        entry.getKey(), appsOnThisNode, avgAppsOnEachNode);
                continue;
            }

            // Once an app is chosen, the loop still visits every node, only to update
            // leastAppCount.
            if(appToBeRedeployed == null) {
                Iterator<UUID> appItr = entry.getValue().iterator();
                while (appItr.hasNext()) {
                    // Choose next eligible App to redeploy
                    AppContext appContext;
                    UUID appId = appItr.next();
                    // The checks short-circuit in order: the app must still be in
                    // managedApplications, then the cluster health manager must accept it. Only
                    // after both does the metadata lookup in isDeploymentStrategyAllowed run, and
                    // its exceptions reach the caller.
                    if( (appContext = managedApplications.get(appId)) != null &&
                            Server.getServer().getAppManager().getClusterHealthManager().isEligibleForAutoLoadBalance
                                    (appId) && isDeploymentStrategyAllowed(appId)){
                        appToBeRedeployed = new Pair<>(entry.getKey(), appContext);
                        break;
                    }
                }
            }
        }

        // Returns null when even the least loaded node already holds the average, leaving no node
        // below average to receive an app. For example, counts 4, 4 and 4 give an average of 4.
        if (leastAppCount >= avgAppsOnEachNode) {
            Log.LoadBalance.debug("The server with least number of apps has already got {} apps running. Avg: {}",
                    leastAppCount, avgAppsOnEachNode);
            return null;
        }
        return appToBeRedeployed;
    }

    @Override
    public List<UUID> getServerForDeployment(
            MetaInfo.DeploymentGroup dg, Map<UUID, Long> appDeploymentMap, List<UUID> serverIds) {

        // A member with no entry in appDeploymentMap counts as 0, and ties keep the first member
        // in key iteration order. Example: S1 at 2, S2 absent and S3 at 1 with maxApps 5 picks S2.
        // If every listed member holds maxApps or more, the list comes back empty.
        UUID leastBusyServer = null;
        Long appCountOnLeastBusyServer = Long.MAX_VALUE;
        for (UUID server : dg.groupMembers.keySet()) {
            if(serverIds.contains(server)) {
                Long appCount = appDeploymentMap.get(server);
                if (appCount == null) {
                    appCount = 0L;
                }
                if (appCount < appCountOnLeastBusyServer &&
                        appCount < dg.getMaxApps()) {
                    leastBusyServer = server;
                    appCountOnLeastBusyServer = appCount;
                }
            }
        }
        List<UUID> servers = new ArrayList<>();
        if (leastBusyServer != null) {
            servers.add(leastBusyServer);
        }
        return servers;
    }
}
