/*
 * Read-only JMX MXBean interface reporting a cache's size, name and last refresh.
 */
package com.alrivo.runtime.monitor;

public interface CacheHealthMXBean {
    public long getSize();
    public String getFqCacheName();
    public long getLastRefresh();

}
