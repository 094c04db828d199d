/*
 * Chooses a deployment target by the smallest value mapped to each member in the deployment group,
 * among members listed in serverIds that have not reached the group's app limit. It never proposes
 * an app for redeployment.
 */
package com.alrivo.appmanager.healthsystem.policy;

import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;
import com.alrivo.appmanager.AppContext;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OldestServerPolicy extends LoadBalancePolicy {

    @Override
    public PolicyName getPolicyName() {
        return PolicyName.DEPLOY_ON_OLDEST_SERVER;
    }

    @Override
    public Pair<UUID, AppContext> getAppToBeRedeployed(ISet<UUID> managedNodes,
                                                       IMap<UUID, AppContext> managedApplications) {
        // Always null, so this policy never moves running apps.
        return null;
    }

    @Override
    public List<UUID> getServerForDeployment(final MetaInfo.DeploymentGroup dg,
                                             final Map<UUID, Long> appDeploymentMap,
                                             List<UUID> serverIds) {
        // Nothing can be chosen from an empty group or an empty candidate list.
        if (dg.groupMembers.isEmpty() || serverIds.isEmpty()) {
            return new ArrayList<>();
        }

        long smallestId = Integer.MAX_VALUE;
        UUID firstServer = null;

        // The comparison is strict, so on a tie the first member met wins, and a member with no
        // app count is treated as under the limit. Example: candidates at 5 and 3, where the one
        // at 3 has count equal to maxApps: the one at 3 is skipped and the one at 5 is chosen.
        for (Map.Entry<UUID, Long> entry : dg.groupMembers.entrySet()) {
            if (entry.getValue() < smallestId
                    && serverIds.contains(entry.getKey())
            ) {
                final Long appCount = appDeploymentMap.get(entry.getKey());

                if (appCount != null && appCount >= dg.getMaxApps()) {
                    continue;
                }

                firstServer = entry.getKey();
                smallestId = entry.getValue();
            }
        }

        // Empty when every candidate is full or none is in serverIds.
        if (firstServer == null) {
            return new ArrayList<>();
        }

        List<UUID> oldestServerList = new ArrayList<>();
        oldestServerList.add(firstServer);

        return oldestServerList;
    }
}
