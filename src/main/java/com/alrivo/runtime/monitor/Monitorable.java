package com.alrivo.runtime.monitor;

import java.util.Collection;

/*
 * Simple interface used internally to pull events out of various Monitorable components such as the QueryManager, ReadManager,
 * WriteManager etc for use in monitoring
 */
public
interface Monitorable
{
    /*
     * The method used to retrieve Monitor Events from a component
     * @param timestamp - the timestamp we walk through elements up until we encounter the staleness of this timestamp
     */
	Collection<MonitorEvent> getMonitorEvents(long timestamp);
}
