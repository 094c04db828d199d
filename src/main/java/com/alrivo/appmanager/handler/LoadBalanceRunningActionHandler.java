/*
 * Handles a load-balance request on a running app. It records RUNNING as the status wanted after
 * load balancing, stops the app, and returns whatever status stopApp reports.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.checkpoint.CheckpointHelper;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class LoadBalanceRunningActionHandler extends BaseActionHandler {

    @Override
    MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        //cancel checkpoint scheduling
        if (appContext.getFlow().getRecoveryPeriod() > 0) {
        	// The late-checkpoint task is cancelled only for flows with a positive recovery
        	// period; a period of zero or less skips the cancel.
        	CheckpointHelper.get().cancelLateCheckpointTask(appContext.getAppId());
        }
        //record the status desired after load balancing, then stop the app
        appContext.updateLoadBalanceDesiredStatus(MetaInfo.StatusInfo.Status.RUNNING);
        return appContext.stopApp();
    }
}
