/*
 * Health record for one named cache, holding its size and last refresh value, read through the
 * CacheHealthMXBean getters and overwritten as a whole by update.
 */
package com.alrivo.health;

import com.alrivo.runtime.monitor.CacheHealthMXBean;

public class CacheHealth implements ComponentHealth, CacheHealthMXBean {

    public long size;
    public String fqCacheName;
    public long lastRefresh;

    /**
     * size and lastRefresh stay 0 until update sets all three fields.
     */
    public CacheHealth(String fqCacheName) {
        this.fqCacheName = fqCacheName;
    }

    public CacheHealth(long size,long lastRefresh,String fqCacheName){
        this.size         = size;
        this.lastRefresh  = lastRefresh;
        this.fqCacheName  = fqCacheName;
    }

    public void update(long size,long lastRefresh,String fqCacheName){
        this.size         = size;
        this.lastRefresh  = lastRefresh;
        this.fqCacheName  = fqCacheName;
    }

    public long getSize(){
        return size;
    }
    public String getFqCacheName(){
        return fqCacheName;
    }
    public long getLastRefresh(){
        return lastRefresh;
    }
}
