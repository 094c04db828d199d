/*
 * Runs the flush step of a quiesce across a flow and across application boundaries. When the
 * command arrives in a component of a different application, it may pause that component and start
 * a quiesce of that downstream application instead of flushing. In its own application, a
 * component flushes only once the node manager expects the flush for this timestamp and shouldWait
 * reports that no more inputs are pending. It then reports back and publishes the command. Stream
 * links flush without reporting or publishing. Three boolean flags travel with the command, packed
 * into a single byte during Kryo serialization.
 */
package com.alrivo.proc.events.commands;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.appmanager.FlowUtil;
import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs a flush on operators.
 *
 */
public class FlushCommandEvent extends TaldadexCommandEvent {
    private static final Logger logger = LogManager.getLogger(FlushCommandEvent.class);
	/**
	 * Holds the quiesce flags, read by isCascade, isOnInputQuiesce and isOnInputEnd. After a read
	 * it holds exactly those three keys, each with a Boolean value.
	 */
	private Map<String,Object> params = new HashMap<String, Object>();

    public FlushCommandEvent(UUID appUuid, long commandTimestamp, Map<String,Object> params) {
        super(appUuid, commandTimestamp);
        // A null map leaves params empty, so every flag reads as false. putAll copies the entries,
        // so later changes to the caller's map do not affect this command.
        if(params!=null) {
        	this.params.putAll(params);
        }
    }

    @Override
    public boolean performCommand(FlowComponent component) throws Exception {
    	UUID componentAppUuid = component.getTopLevelFlow().getMetaID();
        // A different application owns this component, so the command crosses an application
        // boundary here.
        if(componentAppUuid!=null && !componentAppUuid.equals(appUuid)) {
        	MetaInfo.StatusInfo status = FlowUtil.getCurrentStatus(componentAppUuid);
        	// The downstream application was started to run until quiesce, so a quiesce upstream
        	// triggers its own quiesce.
        	if(status.getStatus() == MetaInfo.StatusInfo.Status.RUNNING_UNTIL_QUIESCE) {
        		Log.Commands.info("Triggering quiesce in downstream app {} because it is RUNNING_UNTIL_QUIESCE and a quiesce was detected in {}",
        				component.getTopLevelFlow().getMetaName(), component.getMetaName());
        		// Pausing first stops this component from passing on more data while the
        		// downstream quiesce is requested.
        		component.setPaused(true); // pause this component before requesting the quiesce
        		Map<String,Object> nextParams = new HashMap<String,Object>();
            	// The cascade flag is forwarded only if it was set on this command, and its value
            	// is copied unchanged.
            	if(params.containsKey(QUIESCE_CASCADE)) {
            		nextParams.put(QUIESCE_CASCADE, params.get(QUIESCE_CASCADE));
            	}
				component.getTopLevelFlow().getNodeManager().requestAppAction(ActionType.QUIESCE, nextParams);
        	}else if(isCascade()) {
				Log.Commands.info("Triggering cascading quiesce in downstream app {} via stream {}", component.getTopLevelFlow().getMetaName(), component.getMetaName());
				component.setPaused(true);// pause this component before requesting the quiesce
				Map<String,Object> nextParams = new HashMap<String,Object>();
            	// Unlike the branch above, this puts the String "True" in the map rather than a
            	// Boolean.
            	nextParams.put(QUIESCE_CASCADE, "True");
				component.getTopLevelFlow().getNodeManager().requestAppAction(ActionType.QUIESCE, nextParams);
        	}else {
            	Log.Commands.info("Not flushing {} because it is not in the same application as the quiesce command ({})", component.getMetaName(), appUuid);
        	}
        	// All three foreign-application branches return false, so the component is never
        	// flushed and the command is never published from here.
        	return false;
        }
    	
        // is this an application with a NodeManager?
        if ( component.getTopLevelFlow().getNodeManager() == null ) {
        	// adhoc application, drop the command
        	Log.Commands.debug("Dropping marker for adhoc application. Command for time {} at component {}", commandTimestamp, component.getMetaName());
        	// A flow without a node manager cannot track the quiesce protocol, so the command is
        	// dropped.
        	return false;
        }
    	
        // are we waiting on this command?
        if ( !component.getTopLevelFlow().getNodeManager().isWaitingOn(Event.EventAction.NODE_APP_QUIESCE_FLUSHED, commandTimestamp, component.getMetaID()) ) {
        	// then drop the command
        	Log.Commands.info("Unexpected cannot flush {} for command timestamp {} because the node is not waiting on that!", component.getMetaName(), commandTimestamp);
	    	// The node manager is not expecting NODE_APP_QUIESCE_FLUSHED for this timestamp and
	    	// component, for example from an earlier or repeated command, so nothing is flushed.
	    	return false;
            
    	}

        // should we wait for other inputs?
        if ( shouldWait(component.getMetaID().toString(), component.getInDegree(), component, this) ) {
            // shouldWait is keyed by the component id and given its in-degree. While it returns
            // true, this copy of the command is held back and a later arrival does the flush.
            Log.Commands.info("Waiting for more inputs before flushing component {}", component.getMetaName());
            return false;
        }

        // so here we do not need to wait for other inputs. All right, flush the component.
        Log.Commands.debug("Flushing component {}", component.getMetaName());
        // Flushing comes before the notification, so the node manager hears that the component is
        // flushed only after its flush has run. The command is then published so that downstream
        // components flush next.
        component.flush();
        component.getTopLevelFlow().getNodeManager().notifyComponentProcessedCommand(commandTimestamp, component.getMetaID(), Event.EventAction.NODE_APP_QUIESCE_FLUSHED);
        component.publish(this);

        return true;
    }
    
    /**
     * The stream variant skips the isWaitingOn check. It also neither notifies the node manager
     * nor publishes, because the stream only flushes.
     */
    @Override
    public boolean performCommandForStream(FlowComponent component, int linkUuid) throws Exception {
		// first, has this command arrived to an external application flow?
        // then drop it
        UUID componentAppUuid = component.getTopLevelFlow().getMetaID();
        if(componentAppUuid!=null && !componentAppUuid.equals(appUuid)) {
        	MetaInfo.StatusInfo status = FlowUtil.getCurrentStatus(componentAppUuid);
        	if(status.getStatus() == MetaInfo.StatusInfo.Status.RUNNING_UNTIL_QUIESCE) {
        		Log.Commands.info("Triggering quiesce in downstream app {} because it is RUNNING_UNTIL_QUIESCE and a quiesce was detected in stream {}", component.getTopLevelFlow().getMetaName(), component.getMetaName());
        		component.setPaused(true);// pause this component before requesting the quiesce
        		Map<String,Object> nextParams = new HashMap<String,Object>();
            	if(params.containsKey(QUIESCE_CASCADE)) {
            		nextParams.put(QUIESCE_CASCADE, params.get(QUIESCE_CASCADE));
            	}
				component.getTopLevelFlow().getNodeManager().requestAppAction(ActionType.QUIESCE, nextParams);
        	}else if(isCascade()) {
				Log.Commands.info("Triggering cascading quiesce in downstream app {} via stream {}", component.getTopLevelFlow().getMetaName(), component.getMetaName());
				component.setPaused(true);// pause this component before requesting the quiesce
				Map<String,Object> nextParams = new HashMap<String,Object>();
            	nextParams.put(QUIESCE_CASCADE, "True");
				component.getTopLevelFlow().getNodeManager().requestAppAction(ActionType.QUIESCE, nextParams);
        	}else {
            	Log.Commands.info("Not flushing stream {} because it is not in the same application as the quiesce command ({})", component.getMetaName(), appUuid);
        	}
        	return false;
        }
    	
        // is this an application with a NodeManager?
        if ( component.getTopLevelFlow().getNodeManager() == null ) {
        	// adhoc application, drop the command
        	Log.Commands.debug("Dropping marker for adhoc application. Command for time {} at stream {}", commandTimestamp, component.getMetaName());
        	return false;
        }
    	
        // should we wait for other inputs?
        if ( shouldWait(component.getMetaID().toString()+"-"+Long.valueOf(linkUuid).toString(), component.getInDegree(), component, this) ) {
            // The wait key adds "-" and the link id to the component id, so each link of the
            // stream is tracked apart from the others and from the component key.
            Log.Commands.debug("Waiting for more inputs before flushing [stream] component {}", component.getMetaName());
            return false;
        }

        // so here we do not need to wait for other inputs. All right, flush the component.
        Log.Commands.debug("Flushing (stream) component {}", component.getMetaName());
        component.flush();
        
        return true;
    }
    
	/**
	 * Keys into params for the three flags that survive serialization.
	 */
	static final String QUIESCE_ON_DATA_END = "QUIESCE_ON_DATA_END";
	static final String QUIESCE_ON_IN_QUIESCE = "QUIESCE_ON_IN_QUIESCE";
	static final String QUIESCE_CASCADE = "QUIESCE_CASCADE";
    
    /**
     * A missing key counts as false. A present value is cast to Boolean.
     */
    public boolean isCascade() {
    	return (Boolean) params.getOrDefault(QUIESCE_CASCADE, Boolean.FALSE);
    }

    public boolean isOnInputQuiesce() {
    	return (Boolean) params.getOrDefault(QUIESCE_ON_IN_QUIESCE, Boolean.FALSE);
    }

    public boolean isOnInputEnd() {
    	return (Boolean) params.getOrDefault(QUIESCE_ON_DATA_END, Boolean.FALSE);
    }

	@Override
    public void write(Kryo kryo, Output output) {
    	super.write(kryo, output);
    	// the three flags are packed into the top bits of one byte
    	byte b = 0;
    	if(isCascade()) {
    		b |= 1<<7;
    	}
    	if(isOnInputQuiesce()) {
    		b |= 1<<6;
    	}
    	if(isOnInputEnd()) {
    		b |= 1<<5;
    	}
    	output.writeByte(b);
    }
    
    @Override
    public void read(Kryo kryo, Input input) {
    	super.read(kryo, input);
    	// Guards against params being null when read runs, so the puts below always have a map to
    	// fill.
    	if(params == null) {
    		params = new HashMap<String, Object>();
    	}
    	try {
        	byte b = input.readByte();
    		// The byte is sign-extended to an int before masking, which leaves bits 5 to 7 intact.
    		// For example, -96 & 0x80 = 0x80, so cascade is true, and -96 & 0x40 = 0, so
    		// on-input-quiesce is false.
    		params.put(QUIESCE_CASCADE, (b & (1<<7)) == 1<<7);
    		params.put(QUIESCE_ON_IN_QUIESCE, (b & (1<<6)) == 1<<6);
        	params.put(QUIESCE_ON_DATA_END, (b & (1<<5)) == 1<<5);
    	}catch(Exception ex) {
    		// no flags byte could be read; fall back to all flags off
    		params.put(QUIESCE_CASCADE, false);
    		params.put(QUIESCE_ON_IN_QUIESCE, false);
    		params.put(QUIESCE_ON_DATA_END, false);
    	}
    }

}
