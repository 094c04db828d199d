/*
 * Deploys an app's flow onto the managed nodes and maps the outcome to a status. An API deploy may
 * first store a new deployment plan, and a soft deploy returns CREATED when DeployUtility's
 * do-not-deploy check matches the flow. When there are too few servers, an API deploy or resume
 * undoes the deployment and fails with a Warning, while other actions return NOT_ENOUGH_SERVERS.
 * Any failure inside the deploy step is rolled back before it is rethrown.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.appmanager.event.ApiCallEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.exception.Warning;
import com.alrivo.exceptionhandling.ExceptionType;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.DeployUtility;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeployActionHandler extends BaseActionHandler {

    @Override
    public Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        UUID appId = appContext.getAppId();
        appContext.resetCaches();
        appContext.getDesiredAppStatus();
        if(event.getEventAction() == Event.EventAction.API_DEPLOY) {
            List<MetaInfo.Flow.Detail> deploymentPlan = (List<MetaInfo.Flow.Detail>) (((ApiCallEvent) event).getParams()
                    .get("DEPLOYMENTPLAN"));
            // A null plan keeps the plan that is already stored for the flow.
            if (deploymentPlan != null) {
                //update the deployment plan in app meta build on older plan
                updateFlowDeploymentPlan(deploymentPlan,appId);
            }
        }
        else if (event.getEventAction() == Event.EventAction.SOFT_DEPLOY) {
            if (DeployUtility.doNotDeployContainsApp(appContext.getFlow(), null)) {
                return Status.CREATED;
            }
        }
        try{
            Map<UUID, List<UUID>> result = appContext.deployFlowOnNodes(managedNodes,event.getEventAction());

            if(!appContext.hasEnoughServers(managedNodes)){
                if(event.getEventAction() == Event.EventAction.API_DEPLOY || event.getEventAction() == Event.EventAction.API_RESUME) {
                    String dgName = "";
                    try {
                        // The group name only adds to the warning text, so any failure looking it
                        // up leaves it empty.
                        UUID dgId = appContext.getFlow().deploymentPlan.get(0).deploymentGroup;
                        MetaInfo.MetaObject dg = MetadataRepository.getINSTANCE().getMetaObjectByUUID(dgId, WASecurityManager.get().getTOKEN());
                        dgName = " \"" + dg.name + "\"";
                    }
                    catch (Exception e){
                        //the group name is only used in the message, so go on without it
                    }
                    // Before the Warning is thrown, a crash exception is recorded, the caches are
                    // stopped, the partial deployment is undeployed and the flow's deployment plan
                    // is cleared to null.
                    ExceptionEvent exceptionEvent = new ExceptionEvent(appId, ExceptionType.UnknownException, ActionType.CRASH);
                    appContext.addExceptionEventToIMap(exceptionEvent);
                    appContext.stopCaches();
                    appContext.execute(ActionType.UNDEPLOY, false);
                    FlowUtil.updateFlowDeploymentPlan(null, appContext.getAppId());
                    throw new Warning("Not enough Servers in the deployment group"+dgName+" to complete the deployment. It is possible that every node in deployment group is already at maximum capacity based on limit applications setting for the deployment group or the number of nodes in deployment group does not meet minimum number of required servers");
                }
                else {
                    return Status.NOT_ENOUGH_SERVERS;
                }
            }
            // A non-empty result map stops the caches across the app, starts them again and
            // returns DEPLOYING.
            if(!result.isEmpty()){
                appContext.execute(ActionType.STOP_CACHES,false);
                appContext.startCaches();
                return Status.DEPLOYING;
            }
            // Once nothing is left to deploy, a desired status of CRASH, HALT, QUIESCED or STOPPED
            // is returned as is. Anything else, for example RUNNING, falls through and yields
            // DEPLOYED.
            Status desiredStatus = appContext.getDesiredAppStatus();
            if(desiredStatus == Status.CRASH){
                return Status.CRASH;
            }else if(desiredStatus == Status.HALT){
                return Status.HALT;
            }else if(desiredStatus == Status.QUIESCED){
                return Status.QUIESCED;
            }else if(desiredStatus == Status.STOPPED){
                return Status.STOPPED;
            }
            return Status.DEPLOYED;
        }catch (Exception e){
            // Rollback is best effort: an API deploy also drops its stored plan, and then the app
            // is undeployed. Errors here are swallowed so that callers see the original exception,
            // including the Warning thrown above, which also passes through this catch.
            try {
                if(event.getEventAction() == Event.EventAction.API_DEPLOY) {
                    FlowUtil.updateFlowDeploymentPlan(null,appId);
                }
                appContext.execute(ActionType.UNDEPLOY, false);
            }catch (Exception e1) {
            }
            throw e;
        }


    }

}
