package com.alrivo.proc.events.commands;

import com.alrivo.appmanager.event.Event;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates a quiesce checkpoint.
 *
 */
public class QuiesceCheckpointCommandEvent extends TaldadexCommandEvent {
    private static final Logger logger = LogManager.getLogger(QuiesceCheckpointCommandEvent.class);

    public QuiesceCheckpointCommandEvent(UUID appUuid, long commandTimestamp) {
        super(appUuid, commandTimestamp);
    }

    @Override
    public boolean performCommand(FlowComponent component) throws Exception {
    	// first, has this command arrived to an external application flow?
        // then drop it
        UUID componentAppUuid = component.getTopLevelFlow().getMetaID();
        if(componentAppUuid!=null && !componentAppUuid.equals(appUuid)) {
        	Log.Commands.debug("Dropping Checkpoint Command which arrived in external app {} at stream {}", appUuid, component.getMetaName());
        	return false;
        }
    	
        // is this an application with a NodeManager?
        if ( component.getTopLevelFlow().getNodeManager() == null ) {
        	// adhoc application, does not support checkpoint
        	Log.Commands.debug("Dropping Checkpoint Command for adhoc application. Command for time {} at component {}", commandTimestamp, component.getMetaName());
        	return false;
        }
    	
        // then, are we waiting on this command?
        if ( !component.getTopLevelFlow().getNodeManager().isWaitingOn(Event.EventAction.NODE_APP_QUIESCE_CHECKPOINTED, commandTimestamp, component.getMetaID()) ) {
        	// then drop the command
        	Log.Commands.debug("Dropping Checkpoint Command at time {} because {} is not waiting on that. This might happen when resuming after quiescing.", commandTimestamp, component.getMetaName());
	    	return false;
            
    	}
    	
        // should we wait for other inputs?
        if ( shouldWait(component.getMetaID().toString(), component.getInDegree(), component, this) ) {
            Log.Commands.debug("Waiting before checkpointing component {}", component.getMetaName());
            return false;
        }

        ComponentCheckpoint componentCheckpoint = component.getCheckpoint();

        // Only sources have a stashed checkpoint here; other component types are expected to
        // return an empty one.
        if (component.getMetaType() == EntityType.SOURCE) { // only source checkpoints are stashed
            Log.Commands.debug("Taking checkpoint for component {}...", component.getMetaName());
            component.getTopLevelFlow().getNodeManager().stashPendingCheckpoint(component, componentCheckpoint);
        } else if(componentCheckpoint != null && !componentCheckpoint.isEmpty()) {
        	Log.Commands.warn("Found and ignoring invalid non-empty checkpoint for component {} of type {}: {}", component.getMetaName(), component.getMetaType(), componentCheckpoint);
        }

        // Only targets contribute position summary text to the quiesce checkpoint.
        if (component.getMetaType() == EntityType.TARGET) { // only targets add a position summary
            component.getTopLevelFlow().getNodeManager().addPositionSummaryText(component.getSummarizedPosition());
        }

        // Marked done before publishing, so the node manager sees this component finished before
        // downstream ones receive the marker.
        component.getTopLevelFlow().getNodeManager().notifyComponentProcessedCommand(commandTimestamp, component.getMetaID(), Event.EventAction.NODE_APP_QUIESCE_CHECKPOINTED);
        component.publish(this);
        
        return true;
    }

    @Override
    public boolean performCommandForStream(FlowComponent component, int linkUuid) throws Exception {
    	// first, has this command arrived to an external application flow?
        // then drop it
        UUID componentAppUuid = component.getTopLevelFlow().getMetaID();
        if(componentAppUuid!=null && !componentAppUuid.equals(appUuid)) {
        	Log.Commands.debug("Dropping Quiesce Checkpoint Command which arrived in external app {} at stream {}", appUuid, component.getMetaName());
        	return false;
        }
    	
        // wait for the other inputs
        if ( shouldWait(component.getMetaID().toString() + "-" + linkUuid, component.getInDegree(), component, this) ) {
        	Log.Commands.debug("Waiting (stream) before checkpointing component {}~{}", ()->component.getMetaName(), ()->(long) linkUuid);
        	return false;
        }
        
        // here we are ready to take a proper quiesce-checkpoint. Get the checkpoint and stash it for the application
        Log.Commands.debug("Taking checkpoint for (stream) component {}...", component.getMetaName());
        ComponentCheckpoint componentCheckpoint = component.getCheckpoint();
        // Streams stash their checkpoint regardless of type, unlike the component path which
        // stashes only for sources.
        component.getTopLevelFlow().getNodeManager().stashPendingCheckpoint(component, componentCheckpoint);
        
        return true;
    }

}
