/*
 * Contract a source process uses for reconnects: attempt a reconnect, check whether one is in
 * progress and the last restart position, share a lock object, publish monitor counters and close.
 */
package com.alrivo.sourcereconnect;

import com.alrivo.proc.SourceProcess;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.monitor.MonitorEventsCollection;

public interface ReconnectHandlerIntf 
{
	boolean reconnect(SourceProcess process) throws Exception;
	boolean isReconnecting();
	Object getSyncObject();
	SourcePosition getLastRestartPosition();
	
	void close(SourceProcess ctx) throws Exception;
	void publishMonitorEvents(SourceProcess process, MonitorEventsCollection events);
}
