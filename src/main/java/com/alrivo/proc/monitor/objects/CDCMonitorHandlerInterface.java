/*
 * Contract for CDC monitoring: init restores saved metrics, updateMonitor is fed each event with
 * its position, publishMonitorEvents emits the accumulated values, and setLastObservedPosition
 * records the observed position.
 */
package com.alrivo.proc.monitor.objects;

import com.alrivo.event.Event;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.web.api.RollupMonMetricsAPI;

import java.util.List;

public interface CDCMonitorHandlerInterface
{
    public void init(List<RollupMonMetricsAPI.RollupMonMetricsForInit> monValObjectForAdapter);
	
	public void updateMonitor(Event e, SourcePosition pos);
	
	public void publishMonitorEvents(MonitorEventsCollection events);
	
    public void setLastObservedPosition(SourcePosition lastObservedPosition);
}
