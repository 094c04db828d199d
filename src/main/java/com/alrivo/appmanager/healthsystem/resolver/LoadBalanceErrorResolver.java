/*
 * Handles a failed automatic load-balance step for one app. It reports the failure to the monitor,
 * then either ends the whole load-balance process or sends a retry event. The choice depends on
 * whether the same app is already recorded as the error app and on the app's current status.
 * Decisions read shared state from HealthIssueResolverManager, and retry events go back out
 * through it.
 */
package com.alrivo.appmanager.healthsystem.resolver;

import com.alrivo.appmanager.FlowUtil;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.healthsystem.HealthIssueResolverManager;
import com.alrivo.appmanager.healthsystem.Symptom;
import com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo;
import com.alrivo.exception.ServerException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorCollector;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

public class LoadBalanceErrorResolver extends HealthIssueResolver {
    public LoadBalanceErrorResolver(HealthIssueResolverManager healthIssueResolverManager) {
        super(healthIssueResolverManager);
    }

    @Override
    public void resolve(Symptom symptom) throws MetaDataRepositoryException, ServerException {
        Symptom.SymptomType symptomType = symptom.getSymptomType();
        // Only APP_LOAD_BALANCE_ERROR is acted on; any other symptom type is ignored silently.
        switch (symptomType) {
            case APP_LOAD_BALANCE_ERROR:
                handleLoadBalanceError(symptom);
                break;
            default:
                break;
        }
    }

    private void handleLoadBalanceError(Symptom symptom) throws MetaDataRepositoryException {
        MonitorCollector.reportIssue(symptom.getAppId(), "Rebalancing failed - " + symptom.getDetails());
        LoadBalanceInfo loadBalanceInfo = healthIssueResolverManager.getLoadBalanceInfo();
        UUID appWithError = loadBalanceInfo.getAppWithError();
        // When this app is already the recorded error app, the process ends with the symptom
        // details as the cause; these details must be a Throwable or null, or the cast throws
        // ClassCastException.
        if (appWithError != null && appWithError.equals(symptom.getAppId())) {
            Log.LoadBalance.info("Handling error in auto load balance process. Previous error app: {} Current error app: {}",
                    appWithError, symptom.getAppId());
            healthIssueResolverManager.endLoadBalanceProcess((Throwable) symptom.getDetails());
        } else {
            MetaInfo.StatusInfo appStatus = FlowUtil.getCurrentStatus(symptom.getAppId());
            Log.LoadBalance.info("Handling error in auto load balance process. Previous error app: {} Current error app: {}, app status: {}",
                    appWithError, symptom.getAppId(), appStatus);
            // The current status decides the retry: a crashed app is undeployed from the symptom's
            // node, an app that is only created is deployed there, and any other status ends the
            // process.
            if (MetaInfo.StatusInfo.Status.areEquivalent(appStatus.getStatus(), MetaInfo.StatusInfo.Status.CRASH)) {
                healthIssueResolverManager.sendLoadBalanceEvent(symptom.getAppId(), symptom.getNodeId(), Event.EventAction.LOAD_BALANCE_UNDEPLOY);
            } else if (MetaInfo.StatusInfo.Status.areEquivalent(appStatus.getStatus(), MetaInfo.StatusInfo.Status.CREATED)) {
                healthIssueResolverManager.sendLoadBalanceEvent(symptom.getAppId(), symptom.getNodeId(), Event.EventAction.LOAD_BALANCE_DEPLOY);
            } else {
                healthIssueResolverManager.endLoadBalanceProcess((Throwable) symptom.getDetails());
            }
        }
    }
}
