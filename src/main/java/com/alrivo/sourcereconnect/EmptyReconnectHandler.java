/*
 * No-op ReconnectHandlerIntf for sources that cannot reconnect: reconnect always reports failure,
 * isReconnecting is always false, no monitor events are added, close does nothing and the last
 * restart position is null.
 */
package com.alrivo.sourcereconnect;

import com.alrivo.proc.SourceProcess;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.monitor.MonitorEventsCollection;

public class EmptyReconnectHandler implements ReconnectHandlerIntf
{
	/**
	 * Each instance has its own lock object, so callers that synchronize on getSyncObject still
	 * get a non-null monitor.
	 */
	private Object syncObject;
	
	public EmptyReconnectHandler() {
		syncObject = new Object();
	}
	
	@Override
	public boolean reconnect(SourceProcess process) throws Exception { 
		return false;
	}

	@Override
	public boolean isReconnecting() {
		return false;
	}
	
	@Override
	public Object getSyncObject() {
		return syncObject;
	}

	@Override
	public void publishMonitorEvents(SourceProcess process, MonitorEventsCollection events) {}

	@Override
	public void close(SourceProcess ctx) throws Exception
	{} 

	@Override
	public SourcePosition getLastRestartPosition() { 
		return null;
	}
}
