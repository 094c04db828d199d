/*
 * Gives monitoring code collection views over every live flow component and every channel.
 */
package com.alrivo.runtime.monitor;

import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.components.FlowComponent;

import java.util.Collection;

public interface LiveObjectViews {
	
	Collection<FlowComponent> getAllObjectsView();
	Collection<Channel> getAllChannelsView();
	
}
