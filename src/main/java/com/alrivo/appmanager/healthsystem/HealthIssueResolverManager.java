/*
 * Routes detected symptoms to resolvers chosen by symptom type, and gives those resolvers a narrow
 * facade over the health system. The constructor builds a fixed map from symptom type to an
 * ordered list of resolvers. resolve walks each symptom, tries its resolvers in order and stops at
 * the first one that returns without throwing. The remaining methods pass load-balance
 * bookkeeping, event sending and settings lookups through to the HealthSystem and its
 * ClusterHealthManager, so resolvers only need a reference to this manager.
 */
package com.alrivo.appmanager.healthsystem;

import com.alrivo.appmanager.DesiredStateManager;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo;
import com.alrivo.appmanager.healthsystem.resolver.HealthIssueResolver;
import com.alrivo.appmanager.healthsystem.resolver.LoadBalanceErrorResolver;
import com.alrivo.appmanager.healthsystem.resolver.LoadBalanceResolver;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthIssueResolverManager {
    private final Logger logger = LogManager.getLogger(HealthIssueResolverManager.class);

    private final HealthSystem healthSystem;
    /**
     * Five symptom types share one list instance, so a single LoadBalanceResolver object handles
     * all of those triggers. Symptom types with no entry get null from the map, and resolve skips
     * them.
     */
    private final Map<Symptom.SymptomType, List<HealthIssueResolver>> resolverMap;

    public HealthIssueResolverManager(HealthSystem healthSystem) {
        this.healthSystem = healthSystem;

        resolverMap = new HashMap<>();

        //Add resolver for load balance related issue, like node added, high CPU usage, etc.
        List<HealthIssueResolver> loadBalanceResolvers = new ArrayList<>();
        loadBalanceResolvers.add(new LoadBalanceResolver(this));
        resolverMap.put(Symptom.SymptomType.NODE_ADDED, loadBalanceResolvers);
        resolverMap.put(Symptom.SymptomType.NODE_HIGH_CPU_USAGE, loadBalanceResolvers);
        resolverMap.put(Symptom.SymptomType.NODE_HIGH_MEMORY_USAGE, loadBalanceResolvers);
        resolverMap.put(Symptom.SymptomType.APP_LOAD_BALANCE_REDEPLOY_FINISHED, loadBalanceResolvers);
        resolverMap.put(Symptom.SymptomType.REBALANCE_SCHEDULE_REACHED, loadBalanceResolvers);

        List<HealthIssueResolver> loadBalanceErrorResolvers = new ArrayList<>();
        loadBalanceErrorResolvers.add(new LoadBalanceErrorResolver(this));
        resolverMap.put(Symptom.SymptomType.APP_LOAD_BALANCE_ERROR, loadBalanceErrorResolvers);
    }

    /**
     * Symptoms are handled one after another in collection order. Each list works as a fallback
     * chain: a resolver that throws is logged and the next one is tried, and the break after the
     * first success skips the rest. If every resolver throws, the symptom is dropped after logging
     * and nothing reaches the caller. For example, APP_LOAD_BALANCE_ERROR has one resolver, so a
     * failure there produces a single error log and no retry.
     */
    public void resolve(Collection<Symptom> symptoms) {
        for (Symptom symptom : symptoms) {
            List<HealthIssueResolver> resolvers = resolverMap.get(symptom.getSymptomType());
            if (resolvers != null) {
                for (HealthIssueResolver resolver : resolvers) {
                    try {
                        Log.LoadBalance.debug("Resolving {} with resolver {}.", symptom, resolver);
                        resolver.resolve(symptom);
                        break;
                    } catch (Exception e) {
                        // The format has two placeholders, so log4j treats the extra trailing
                        // exception argument as the throwable and logs its stack trace.
                        logger.error("Got exception when resolving {} using {}", symptom,
                                resolver.getClass().getName(), e);
                    }
                }
            }
        }
    }

    public boolean startLoadBalanceProcess() throws MetaDataRepositoryException {
        return healthSystem.getClusterHealthManager().startLoadBalanceProcess();
    }

    public boolean endLoadBalanceProcess(Throwable exception) throws MetaDataRepositoryException {
        return healthSystem.getClusterHealthManager().endLoadBalanceProcess(exception);
    }

    public void addAppUnderLoadBalance(UUID appId, String appFullName) throws MetaDataRepositoryException {
        healthSystem.getClusterHealthManager().addAppUnderLoadBalance(appId, appFullName);
    }

    public void removeAppUnderLoadBalance(UUID appId) throws MetaDataRepositoryException {
        healthSystem.getClusterHealthManager().removeAppUnderLoadBalance(appId);
    }

    /**
     * The app is first removed from the under-load-balance set, and only then is its desired
     * load-balance status reset with a null first argument. If the removal throws
     * MetaDataRepositoryException, the desired-status update is never reached.
     */
    public void endAppRedeployProcess(UUID appId) throws MetaDataRepositoryException {
        removeAppUnderLoadBalance(appId);
        DesiredStateManager.updateLoadBalanceDesiredStatus(null, appId);
    }

    public void sendLoadBalanceEvent(UUID flowId, UUID serverId, Event.EventAction eventAction, Map<String, Object> params) {
        healthSystem.sendLoadBalanceEvent(flowId, serverId, eventAction, params);
    }

    /**
     * Convenience overload that sends the event with null params.
     */
    public void sendLoadBalanceEvent(UUID flowId, UUID serverId, Event.EventAction eventAction) {
        sendLoadBalanceEvent(flowId, serverId, eventAction, null);
    }

    public boolean isAutoLoadBalanceEnabled() {
        return healthSystem.isAutoLoadBalanceEnabled();
    }

    public LoadBalanceInfo getLoadBalanceInfo() {
        return healthSystem.getLoadBalanceInfo();
    }
}
