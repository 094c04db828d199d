/*
 * Read-only JMX MXBean interface reporting one application's identity, status, modification time,
 * checkpoints, and CPU and app rates.
 */
package com.alrivo.runtime.monitor;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.alrivo.uuid.UUID;

public interface AppHealthMXBean {

    public UUID getAppId();
    public String getFqAppName();
    public String getStatus();
    public long getLastModifiedTime();
    public ArrayNode getAppCheckpointArray();
    public float getCpuRate();
    public float getAppRate();

}
