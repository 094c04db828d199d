/*
 * Handles a data-end signal as it moves through a flow. On each component or stream link it checks
 * whether the top-level application is running until data end and, if so, asks the node manager to
 * quiesce the whole application. Components also publish the command onward, but stream links do
 * not, so the check can run more than once along one path.
 */
package com.alrivo.proc.events.commands;

import com.alrivo.appmanager.FlowUtil;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates an DataEnd message. 
 * 
 * When the application is running until data end, receiving this command requests a quiesce of the application.
 *
 *
 */
public class DataEndCommandEvent extends TaldadexCommandEvent {
    private static final Logger logger = LogManager.getLogger(DataEndCommandEvent.class);

    public DataEndCommandEvent(UUID componentUuid, long commandTimestamp) {
    	super(componentUuid, commandTimestamp);
    }

    @Override
    public boolean performCommand(FlowComponent component) throws Exception {
    	checkDataEnd(component);
    	// Publishing after the check forwards the command downstream, so each later component runs
    	// the same check.
    	component.publish(this);
    	return true;
    }
    
    @Override
	public boolean performCommandForStream(FlowComponent component, int linkUuid) throws Exception {
		checkDataEnd(component);
		return true;
	}

	/**
	 * Any exception raised here, such as a failed status lookup or a flow without a node manager,
	 * is caught and logged as a warning rather than thrown. No other status triggers anything.
	 */
	private void checkDataEnd(FlowComponent component) throws MetaDataRepositoryException {
		try {
        	if(FlowUtil.getCurrentStatus(component.getTopLevelFlow().getMetaID()).getStatus() == MetaInfo.StatusInfo.Status.RUNNING_UNTIL_END) {
        		//trigger quiesce
        		component.getTopLevelFlow().getNodeManager().requestAppAction(ActionType.QUIESCE, null);
        	}
        }catch(Exception ex) {
        	logger.warn("Data End could not be determined: {}", ex.getMessage(), ex);
        }
	}
	
	/**
	 * Returns the identifier given to the constructor, which the base class stores as appUuid.
	 */
	public UUID getComponentUuid() {
		return super.appUuid;
	}
}
