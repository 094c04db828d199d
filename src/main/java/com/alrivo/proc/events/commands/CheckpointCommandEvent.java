package com.alrivo.proc.events.commands;

import com.alrivo.appmanager.event.Event;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.utility.Log;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signals that a checkpoint should be taken.
 *
 */
public class CheckpointCommandEvent extends TaldadexCommandEvent {
    private static final Logger logger = LogManager.getLogger(CheckpointCommandEvent.class);

    public CheckpointCommandEvent(UUID appUuid, long commandTimestamp) {
        super(appUuid, commandTimestamp);
    }

    @Override
    public boolean performCommand(FlowComponent component) throws Exception {
        // first, has this command arrived to an external application flow?
        // then drop it
        UUID componentAppUuid = component.getTopLevelFlow().getMetaID();
        // A null top-level flow ID lets the command through; only a known, different application
        // causes the drop.
        if(componentAppUuid!=null && !componentAppUuid.equals(appUuid)) {
        	Log.Commands.debug("Dropping Checkpoint Command which arrived in external app {} at stream {}", appUuid, component.getMetaName());
        	return false;
        }
        // is this an application with a NodeManager?
        if ( component.getTopLevelFlow().getNodeManager() == null ) {
        	// adhoc application, does not support checkpoint
        	Log.Commands.debug("Dropping marker for adhoc application. Command for time {} at component {}", commandTimestamp, component.getMetaName());
        	return false;
        }
        // then, are we waiting on this command?
        if ( !component.getTopLevelFlow().getNodeManager().isWaitingOn(Event.EventAction.NODE_APP_CHECKPOINTED, commandTimestamp, component.getMetaID()) ) {
        	// then drop the command
        	Log.Commands.debug("Dropping apparently anachronistic Command for time {} at component {}", commandTimestamp, component.getMetaName());
	    	return false;
        }

        // should we wait for other inputs?
        if ( shouldWait(component.getMetaID().toString(), component.getInDegree(), component, this) ) {
            Log.Commands.debug("Waiting for other inputs before checkpointing component {}", component.getMetaName());
            return false;
        }
        // component should checkpoint and send the checkpoint event
        Log.Commands.debug("Proceeding to take checkpoint because no (more) waiting needed for checkpointing component {}", component.getMetaName());
        
       	// get the checkpoint and stash it for the application
    	Log.Commands.debug("Taking checkpoint for component {}...", ()->component.getMetaName());
        ComponentCheckpoint checkpoint = component.getCheckpoint();
        Log.Commands.debug("Checkpoint for component {} is...{}", component.getMetaName(), Utility.prettyPrint(checkpoint));
        // The checkpoint is stashed and the component marked done before publishing, so downstream
        // markers cannot complete ahead of this component's state being recorded.
        component.getTopLevelFlow().getNodeManager().stashPendingCheckpoint(component, checkpoint);
        component.getTopLevelFlow().getNodeManager().addPositionSummaryText(component.getSummarizedPosition()); // POSITION_SUMMARY
        component.getTopLevelFlow().getNodeManager().notifyComponentProcessedCommand(commandTimestamp, component.getMetaID(), Event.EventAction.NODE_APP_CHECKPOINTED);
        component.publish(this);

        // finally, notify the progress monitor too
        component.getTopLevelFlow().getCheckpointProgressMonitor().notifyCheckpointProgress(component.getMetaID());

        return true;
    }
    
    @Override
    public boolean performCommandForStream(FlowComponent component, int linkUuid) throws Exception {
    	// first, has this command arrived to an external application flow?
        // then drop it
        UUID componentAppUuid = component.getTopLevelFlow().getMetaID();
        if(componentAppUuid!=null && !componentAppUuid.equals(appUuid)) {
        	Log.Commands.debug("Dropping Checkpoint Command which arrived in external app {} at stream {}", appUuid, component.getMetaName());
        	return false;
        }
    	
        // all right, otherwise proceed with taking a checkpoint
        String metaId = component.getMetaID().toString() + "-" + linkUuid;
    	// wait for all input streams, or for input until we get our next marker...
        if ( shouldWait(metaId, component.getInDegree(), component, this) ) {
        	Log.Commands.debug("Waiting (stream) before checkpointing component {}/{}...", component.getMetaName(), metaId);
        	return false;
        }
        // component should checkpoint and send the checkpoint event
       	// get the checkpoint and stash it for the application
        Log.Commands.debug("Taking checkpoint for (stream) component {}/{}...", component.getMetaName(), metaId);
        ComponentCheckpoint componentCheckpoint = component.getCheckpoint();
        component.getTopLevelFlow().getNodeManager().stashPendingCheckpoint(component, componentCheckpoint);

        // finally, notify the progress monitor too
        component.getTopLevelFlow().getCheckpointProgressMonitor().notifyCheckpointProgress(component.getMetaID());

        return true;
    }

}
