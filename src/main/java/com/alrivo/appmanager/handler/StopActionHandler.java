/*
 * Stops an app. If the stop interrupts a quiesce, the quiesce bookkeeping is reset first, and any
 * late-checkpoint task is cancelled for apps with a recovery period.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.checkpoint.CheckpointHelper;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

public class StopActionHandler extends BaseActionHandler
{
    @Override
    StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception
    {
    	Status currentStatus = appContext.getCurrentStatus();
        // A stop during quiesce approval or quiescing drops the nodes still awaited and replaces
        // the quiesce with this stop as the current running event.
        if(currentStatus == Status.APPROVING_QUIESCE || currentStatus == Status.QUIESCING)
        {
        	appContext.clearAllWaitingNodes();
        	appContext.setCurrentRunningEvent(event, event.getEventAction());
        }
        // The late-checkpoint task is cancelled only when the recovery period is positive, and
        // this happens before the stop status is computed.
        if(appContext.getFlow().getRecoveryPeriod() > 0)
            CheckpointHelper.get().cancelLateCheckpointTask(appContext.getAppId());
        return appContext.stopApp();
    }
}
