/*
 * Every method is empty, so a caller holding this handler can use the same CDC monitor interface
 * while nothing is recorded or published.
 */
package com.alrivo.proc.monitor.objects;

import com.alrivo.event.Event;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.web.api.RollupMonMetricsAPI;

import java.util.List;

public class DummyCDCMonHandler implements CDCMonitorHandlerInterface
{
	@Override
	public void init(List<RollupMonMetricsAPI.RollupMonMetricsForInit> monValObjectForAdapter) {}
	
	@Override
	public void updateMonitor(Event e, SourcePosition pos)	{}

	@Override
	public void publishMonitorEvents(MonitorEventsCollection events) { }

	@Override
	public void setLastObservedPosition(SourcePosition lastObservedPosition) { }	

}
