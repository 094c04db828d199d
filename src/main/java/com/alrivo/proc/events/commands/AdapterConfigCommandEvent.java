package com.alrivo.proc.events.commands;

import com.alrivo.proc.events.commands.model.AdapterConfigInfo;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

/**
 *
 * Command event carrying an adapter configuration to the components of a flow.
 *
 */
public class AdapterConfigCommandEvent extends TaldadexCommandEvent {

    /**
     * Keeps the adapter configuration alongside the app UUID and timestamp; the event does not
     * copy it, so later changes to adpConfig are visible here.
     */
    public AdapterConfigCommandEvent(UUID appUuid, final long commandTimestamp, AdapterConfigInfo adpConfig) {
        super(appUuid, commandTimestamp);
        adapterConfig = adpConfig;
    }

    private AdapterConfigInfo adapterConfig;

    public AdapterConfigInfo getAdapterConfig(){
        return adapterConfig;
    }

    @Override
    public boolean performCommand(FlowComponent component) throws Exception {
        // hand the configuration to the component, then pass the command on
        Log.Commands.debug("Sending AdapterConfigCommandEvent to " + component.getMetaName());
        // The component is notified before it publishes, so downstream components receive the
        // command only after this one has seen the configuration.
        component.notifyUpstreamConfig(this);
        component.publish(this);
        return true;
    }
    
    @Override
    public boolean performCommandForStream(FlowComponent component, int linkUuid) throws Exception {
    	// no-op for streams
    	return true;
    }

}
