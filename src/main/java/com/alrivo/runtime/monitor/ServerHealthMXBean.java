/*
 * Management interface of getters only; under JMX MXBean rules each getter becomes a read-only
 * server health attribute.
 */
package com.alrivo.runtime.monitor;

import com.alrivo.uuid.UUID;

@SuppressWarnings("unused")
public interface ServerHealthMXBean {

    UUID getUuid();
    String getCpu();
    long getMemory();
    String getFqServerName();
    String getDiskFree();
    String getElasticsearchFree();

}
