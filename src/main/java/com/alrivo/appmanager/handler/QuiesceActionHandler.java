package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.checkpoint.CheckpointHelper;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Quiesces the application in the specified mode.
 * Handler will quiesce the application based on the event parameters
 * and app state. If Quiesce cancel is in params simply reset app and return
 * with status of running.
 * If In Quiesce or for Data_END is in params store them in AppContext and send status
 * back.
 *
 */
public class QuiesceActionHandler extends BaseActionHandler {

    /**
     * The checkpoint is unscheduled first, on every path, including a quiesce cancel.
     */
    @Override
    MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> nodes) throws Exception {

        //cancel checkpoint if any scheduled or running
        Server.server.getAppManager().unscheduleCheckpoint(appContext.getAppId());

        //check for quiesce cancel in params
        boolean quiesceReset = (boolean) event.getParam("QUIESCE_CANCEL", Boolean.FALSE);
        // QUIESCE_CANCEL takes precedence over the other flags. Stashed params are dropped and the
        // app goes back to RUNNING.
        if (quiesceReset) {
            appContext.setStateParams(null);
            return MetaInfo.StatusInfo.Status.RUNNING;
        }

        //check for quiesce on next in quiesce from source, store params and return
        boolean quiesceOnInputQuiesce = (boolean) event.getParam("QUIESCE_ON_IN_QUIESCE", Boolean.FALSE);
        // QUIESCE_ON_IN_QUIESCE is checked before QUIESCE_ON_DATA_END. All event params are
        // stashed so the later quiesce call can read QUIESCE_CASCADE from them.
        if (quiesceOnInputQuiesce) {
            appContext.setStateParams(event.getParams());
            return MetaInfo.StatusInfo.Status.RUNNING_UNTIL_QUIESCE;
        }

        //check for quiesce on next data_end from source, store params and return
        boolean quiesceOnInputEnd = (boolean) event.getParam("QUIESCE_ON_DATA_END", Boolean.FALSE);
        if (quiesceOnInputEnd) {
            appContext.setStateParams(event.getParams());
            return MetaInfo.StatusInfo.Status.RUNNING_UNTIL_END;
        }

        //this has to be a quiesce event, cancel checkpoint if we haven't done yet
        CheckpointHelper.get().cancelLateCheckpointTask(appContext.getAppId());

        // Cascade is true if either the stashed params or the event params hold a value whose
        // string form equals "True", ignoring case.
        boolean cascade = false;
        Map<String, Object> stashedParams = appContext.getStateParams();
        Map<String, Object> eventParams = event.getParams();

        //set cascade bit from initial_quiesce or from current event
        if (stashedParams != null && stashedParams.containsKey("QUIESCE_CASCADE"))
            cascade = stashedParams.get("QUIESCE_CASCADE").toString().equalsIgnoreCase("True") ? true : false;
        // With |= the current event can only turn cascade on. For example, stashed "true" and
        // event "False" still give true.
        if (eventParams != null && eventParams.containsKey("QUIESCE_CASCADE"))
            cascade |= eventParams.get("QUIESCE_CASCADE").toString().equalsIgnoreCase("True") ? true : false;

        Map<String, Object> nextParams = new HashMap<>();
        nextParams.put("QUIESCE_CASCADE", cascade);

        // Sources are paused before quiesce approval is requested. Both commands carry the same
        // cascade flag to the deployed nodes.
        appContext.execute(ActionType.PAUSE_SOURCES, nextParams, false, appContext.getNodesDeployedOn());
        // The reason is recorded as a context message only when the event supplies one.
        Object qr = event.getParam("QUIESCE_REASON");
        if (qr != null)
            appContext.addContextMessage("QUIESCE_REASON", String.valueOf(qr));

        appContext.execute(ActionType.APPROVE_QUIESCE, nextParams, false, appContext.getNodesDeployedOn());
        //reset state params
        appContext.setStateParams(null);
        // The stash is cleared so a later quiesce does not reuse these flags.
        return MetaInfo.StatusInfo.Status.APPROVING_QUIESCE;
    }
}
