package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

/**
 * Picks the resulting app status once all nodes have responded, based on the
 * currently running action or, failing that, on the desired app status.
 */
public class WaitDeployingActionHandler extends WaitResponseBaseActionHandler {

    /**
     * Action checks come first, so an explicit quiesce, stop or load-balance action wins over the
     * desired status.
     */
    @Override
    public MetaInfo.StatusInfo.Status handleWaitResponseInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {

        // Need to know what we were trying to achieve so we can return the correct StatusInfo event type
        Event.EventAction currentActionEvent = appContext.getCurrentRunningActionType();

        if (currentActionEvent == Event.EventAction.API_QUIESCE) {
            return MetaInfo.StatusInfo.Status.QUIESCED;
        }

        // An internal quiesce ends as COMPLETED, while an API quiesce ends as QUIESCED.
        if (currentActionEvent == Event.EventAction.IL_QUIESCE) {
            return MetaInfo.StatusInfo.Status.COMPLETED;
        }

        if (currentActionEvent == Event.EventAction.API_STOP) {
            return MetaInfo.StatusInfo.Status.STOPPED;
        }

        if (currentActionEvent == Event.EventAction.LOAD_BALANCE_STOP) {
            return MetaInfo.StatusInfo.Status.LOAD_BALANCE_STOPPED;
        }

        if (currentActionEvent == Event.EventAction.LOAD_BALANCE_DEPLOY) {
            return MetaInfo.StatusInfo.Status.LOAD_BALANCE_DEPLOYED;
        }

        // Otherwise fall back on the desired app status
        MetaInfo.StatusInfo.Status desiredStatus = appContext.getDesiredAppStatus();

        if (desiredStatus == MetaInfo.StatusInfo.Status.CRASH) {
            return MetaInfo.StatusInfo.Status.CRASH;
        }

        if (desiredStatus == MetaInfo.StatusInfo.Status.HALT) {
            return MetaInfo.StatusInfo.Status.HALT;
        }

        if (desiredStatus == MetaInfo.StatusInfo.Status.QUIESCED) {
            return MetaInfo.StatusInfo.Status.QUIESCED;
        }

        if (desiredStatus == MetaInfo.StatusInfo.Status.COMPLETED) {
            return MetaInfo.StatusInfo.Status.COMPLETED;
        }

        if (desiredStatus == MetaInfo.StatusInfo.Status.STOPPED) {
            return MetaInfo.StatusInfo.Status.STOPPED;
        }

        // Any other desired status, including none, ends as DEPLOYED.
        return MetaInfo.StatusInfo.Status.DEPLOYED;
    }
}
