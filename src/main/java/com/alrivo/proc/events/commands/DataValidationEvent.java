package com.alrivo.proc.events.commands;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.event.Event;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.containers.DataValidationWrapper;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates an DataValidation message. 

 * Each component hands its data validation statistics to the node manager; sources also record their first and last events.
 */
public class DataValidationEvent extends TaldadexCommandEvent {
    private static final Logger logger = LogManager.getLogger(DataValidationEvent.class);

    /**
     * Set only when a source component processes the command, otherwise null; both are serialized
     * so they travel with the published event.
     */
    Event first;
    Event last;
    public DataValidationEvent(UUID appUuid, long commandTimestamp) {
        super(appUuid, commandTimestamp);
    }

    @Override
    public boolean performCommand(FlowComponent component) throws Exception {
        // first, has this command arrived to an external application flow?
        // then drop it
        UUID componentAppUuid = component.getTopLevelFlow().getMetaID();
        if(componentAppUuid!=null && !componentAppUuid.equals(appUuid)) {
        	Log.Commands.debug("Dropping Data Validation Command which arrived in external app {} at stream {}", appUuid, component.getMetaName());
        	return false;
        }

        // is this an application with a NodeManager?
        if ( component.getTopLevelFlow().getNodeManager() == null ) {
        	// adhoc application, drop the command
        	Log.Commands.debug("Dropping marker for adhoc application. Command for time {} at component {}", commandTimestamp, component.getMetaName());
        	return false;
        }
    	
        // are we waiting on this command?
        if ( !component.getTopLevelFlow().getNodeManager().isWaitingOn(com.alrivo.appmanager.event.Event.EventAction.NODE_APP_DATAVALIDATED, commandTimestamp, component.getMetaID()) ) {
        	// then drop the command
        	Log.Commands.info("Unexpected cannot validate data for {} for command timestamp {} because the node is not waiting on that!", component.getMetaName(), commandTimestamp);
	    	return false;
            
    	}

        // should we wait for other inputs?
        if ( shouldWait(component.getMetaID().toString(), component.getInDegree(), component, this) ) {
            Log.Commands.info("Waiting for more inputs before validating data for component {}", component.getMetaName());
            return false;
        }

        Log.Commands.info("Validating data for component {}", component.getMetaName());
        List<DataValidationWrapper> dataValidationWrapper = component.getDataValidationStats(this);
        // Only sources read first and last events, taken from the first wrapper; an empty stats
        // list would throw here.
        if(component.getMetaInfo().getType().equals(EntityType.SOURCE)) {
        	first = dataValidationWrapper.get(0).getFirstEvent(); //required only for source components
        	last = dataValidationWrapper.get(0).getLastEvent(); //required only for source components
        }
        // Stats are stored and the component marked done before publishing, matching the order
        // used for checkpoints.
        component.getTopLevelFlow().getNodeManager().storeValidationData(dataValidationWrapper);
        component.getTopLevelFlow().getNodeManager().notifyComponentProcessedCommand(commandTimestamp, component.getMetaID(), com.alrivo.appmanager.event.Event.EventAction.NODE_APP_DATAVALIDATED);
        component.publish(this);
        return true;
    }

	@Override
	public boolean performCommandForStream(FlowComponent component, int linkUuid) throws Exception {
		// first, has this command arrived to an external application flow?
        // then drop it
        UUID componentAppUuid = component.getTopLevelFlow().getMetaID();
        if(componentAppUuid!=null && !componentAppUuid.equals(appUuid)) {
        	Log.Commands.debug("Dropping Data Validation Command which arrived in external app {} at stream {}", appUuid, component.getMetaName());
        	return false;
        }

        String metaId = component.getMetaID().toString() + "-" + linkUuid;
        
		// wait for all input streams, or for input until we get our next marker...
        if ( shouldWait(metaId, component.getInDegree(), component, this) ) {
        	Log.Commands.debug("Waiting (stream) before data-validating component {}/{}...", component.getMetaName(), metaId);
        	return false;
        }
		
		return true;
	}

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// Written after the base fields and read back in the same order; either value may be null.
		kryo.writeClassAndObject(output, first);
		kryo.writeClassAndObject(output, last);
	}
	
	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		first = (Event) kryo.readClassAndObject(input);
		last = (Event) kryo.readClassAndObject(input);
	}
	
	public Event getFirst() {
		return first;
	}
	
	public Event getLast() {
		return last;
	}
}
