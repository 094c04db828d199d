/*
 * Handles a command confirmation by deleting the app's entire checkpoint and leaving the status
 * unchanged.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.event.CommandConfirmationEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.persistence.AppCheckpointPersistenceLayer;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiscardCheckpointActionHandler extends BaseActionHandler {
    private static final Logger logger = LogManager.getLogger(AppCheckpointPersistenceLayer.class);

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
        // The cast throws ClassCastException for any other event type, so this handler must only
        // receive CommandConfirmationEvent instances.
        CommandConfirmationEvent commandConfirmationEvent = (CommandConfirmationEvent) event;

        // delete the whole app checkpoint
        appContext.clearAppCheckpoint();

        return appContext.getCurrentStatus();
    }
}
