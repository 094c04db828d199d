/*
 * Reports one member id with an action, passing no flow id or params upward.
 */
package com.alrivo.appmanager.event;

import com.alrivo.uuid.UUID;

public class MembershipEvent extends Event {
    private final UUID member;
    private final EventAction eventAction;

    public MembershipEvent(EventAction action, UUID member) {
        super(null, action, null);
        this.member = member;
        // Kept here for toString; it is the same action given to super.
        eventAction=action;
    }

    public UUID getMember() {
        return member;
    }

    public String toString()
    {
    	return 		 		 		
 		 " Member: "+this.member+
 		 " EventAction: "+eventAction;
    }
}
