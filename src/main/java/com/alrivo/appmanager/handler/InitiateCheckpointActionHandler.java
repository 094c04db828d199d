/*
 * Starts one application-wide checkpoint round. It draws a fresh command timestamp and clears the
 * previous round's checkpoint state. It then registers to wait for NODE_APP_CHECKPOINTED replies
 * for that timestamp, sends the CHECKPOINT command to every node the app is deployed on, and arms
 * a late-checkpoint task. The same timestamp ties together the wait registration, the command
 * parameters, the late task and any cancellation event, so they all refer to one round. If any
 * step throws, the failure is logged and this server sends a NODE_APP_CHECKPOINT_CANCELLED
 * confirmation carrying that timestamp instead of rethrowing; the current status is returned
 * either way.
 */
package com.alrivo.appmanager.handler;

import com.alrivo.appmanager.AppContext;
import com.alrivo.appmanager.EventQueueManager;
import com.alrivo.appmanager.checkpoint.CheckpointHelper;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Initiate checkpoint on all flows on all nodes
 */
public class InitiateCheckpointActionHandler extends BaseActionHandler {
	private static final Logger logger = LogManager.getLogger(InitiateCheckpointActionHandler.class);

    @Override
    public MetaInfo.StatusInfo.Status handleCallInternal(AppContext appContext, Event event, ArrayList<UUID> managedNodes) throws Exception {
    	// The timestamp is taken before the try block so the catch can still name the round it
    	// cancels.
    	long commandTimestamp = BaseActionHandler.getNextCommandTimestamp();
        try {
            //cleanup checkpoint specific information in new checkpoint round
        	appContext.clearAppCheckpoint();
    		
        	// waits for nodes to respond when checkpoints are started.
        	appContext.startWaitingForCommandNotifications(Event.EventAction.NODE_APP_CHECKPOINTED, commandTimestamp);

        	//initialize application wide checkpoint
        	appContext.initAppCheckpoint(appContext.getAppId(), commandTimestamp);

        	//send checkpoint command to nodes
        	Map <String, Object> params = new HashMap<String, Object>();
        	params.put("COMMAND_TIMESTAMP", commandTimestamp);
        	appContext.execute(ActionType.CHECKPOINT, appContext.getNodesDeployedOn(), params, false);

        	// schedule a task for late checkpoint
        	CheckpointHelper.get ().cancelLateCheckpointTask (appContext.getAppId ());
        	// Any late task left over from an earlier round for this app is cancelled before the
        	// one tied to this timestamp is scheduled.
        	CheckpointHelper.get ().scheduleLateCheckpointTask (appContext.getFlow(), commandTimestamp);

        	String checkpointType = CheckpointHelper.get().getCheckpointType (appContext.getAppId ());
        	Log.Recovery.trace("Started a {} checkpoint for app {} at timestamp {}", checkpointType, 
        			appContext.getAppName(), commandTimestamp);
        }
        catch (Exception e) {
        	Log.Recovery.warn("Starting a checkpoint for app {} at timestamp {} FAILED: {}", 
        			appContext.getAppName(), commandTimestamp, e.getMessage(), e);
        	e.printStackTrace();
        	EventQueueManager.get ().sendCommandConfirmationEvent(
        			BaseServer.getBaseServer().getServerID(),
        			Event.EventAction.NODE_APP_CHECKPOINT_CANCELLED, 
        			appContext.getAppId(), commandTimestamp, null);
        }
        return appContext.getCurrentStatus();
    }
}
