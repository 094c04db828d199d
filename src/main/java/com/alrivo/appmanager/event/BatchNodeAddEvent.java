/*
 * Groups several server ids under one event action, passing no flow id or params to the base
 * event.
 */
package com.alrivo.appmanager.event;

import com.alrivo.uuid.UUID;

import java.util.List;

public class BatchNodeAddEvent  extends Event {

    List<UUID> addedNodes;
    
    public BatchNodeAddEvent(List<UUID> serverIds,EventAction eventAction) {
        super(null, eventAction, null);
        this.addedNodes = serverIds;
    }
    
    /**
     * Returns the same list the constructor received, not a copy.
     */
    public List<UUID> getMembers()
    {
    	return addedNodes;
    }

    public String toString(){
    	return "Added Nodes: "+ this.addedNodes+" FlowId: "+ this.getFlowId()+" Action: "+this.getEventAction(); 
    }

}
