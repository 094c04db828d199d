/*
 * Holds one application's health snapshot (identity, status, last change time, checkpoint data,
 * CPU and event rates, load level) and exposes it through the AppHealthMXBean getters. The
 * constructor and update store any status equal to CRASH, ignoring case, as AppStateMapper's
 * mapped final state instead. getStatus and toString apply the same mapping to the stored field
 * again. Rates and load level change only through their own update methods, never through update.
 */
package com.alrivo.health;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.AppHealthMXBean;
import com.alrivo.runtime.utils.AppStateMapper;
import com.alrivo.uuid.UUID;

public class AppHealth implements ComponentHealth, AppHealthMXBean {
    public UUID appId;
    public String fqAppName;
    public String status;
    public long lastModifiedTime;
    public ArrayNode checkpointInformation = null;
    public float cpuRate;
    public  float rate;
    /**
     * Stays NOT_AVAILABLE when the constructor receives a null load level.
     */
    public MetaInfo.Flow.LoadLevel loadLevel = MetaInfo.Flow.LoadLevel.NOT_AVAILABLE;

    public AppHealth(UUID appId, String fqAppName, String status, long lastModifiedTime, ArrayNode checkpointInformation ,float cpuRate,float rate,MetaInfo.Flow.LoadLevel loadLevel) {
        this.appId = appId;
        this.fqAppName = fqAppName;
        // A null status leaves the field null here, while in update it keeps the previous status.
        if(status != null){
            if (status.equalsIgnoreCase(MetaInfo.StatusInfo.Status.CRASH.name())) {
                this.status = AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name());
            } else {
                this.status =  status;
            }
        }
        this.lastModifiedTime = lastModifiedTime;
        this.checkpointInformation = checkpointInformation;
        this.cpuRate = cpuRate;
        this.rate = rate;
        if(loadLevel != null){
            this.loadLevel = loadLevel;
        }
    }

    public UUID getAppId() {
        return appId;
    }

    public String getFqAppName() {
        return fqAppName;
    }

    /**
     * The public field can be assigned directly, so a raw CRASH value is mapped here and written
     * back before being returned.
     */
    public String getStatus() {
        if(status != null && status.equalsIgnoreCase(MetaInfo.StatusInfo.Status.CRASH.name())){
            status = AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name());
        }
        return status;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public ArrayNode getAppCheckpointArray() {
        return checkpointInformation;
    }

    public float getCpuRate() { return cpuRate; }
    public float getAppRate(){ return rate; }

    public MetaInfo.Flow.LoadLevel getLoadLevel() {
        return loadLevel;
    }

    /**
     * Unlike status, the name and checkpoint data are replaced even when null.
     */
    public void update(String fqAppName, String status, long lastModifiedTime, ArrayNode checkpointInformation) {
        this.fqAppName = fqAppName;
        if(status != null) {
            if (status.equalsIgnoreCase(MetaInfo.StatusInfo.Status.CRASH.name())) {
                this.status = AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name());
            } else {
                this.status = status;
            }
        }
        this.lastModifiedTime = lastModifiedTime;
        this.checkpointInformation = checkpointInformation;
    }
    public void updateCpuRate(float cpuRate) {
        this.cpuRate = cpuRate;
    }
    public void updateAppRate(float rate) {
        this.rate = rate;
    }
    /**
     * Accepts null, unlike the constructor, which falls back to NOT_AVAILABLE.
     */
    public void updateLoadLevel(MetaInfo.Flow.LoadLevel loadLevel) {
        this.loadLevel = loadLevel;
    }
    /**
     * Maps a stored CRASH status the same way getStatus does; the load level is not included in
     * the text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if(status != null && status.equalsIgnoreCase(MetaInfo.StatusInfo.Status.CRASH.name())){
            status = AppStateMapper.getMappedFinalState(MetaInfo.StatusInfo.Status.CRASH.name());
        }
        sb.append("AppId:").append(appId).append("; ")
                .append("AppName:").append(fqAppName).append("; ")
                .append("Status:").append(status).append("; ")
                .append("LastModifiedTime:").append(lastModifiedTime).append("; ")
                .append("CheckpointInformation:").append(checkpointInformation).append("; ")
                .append("CpuRate:").append(cpuRate).append("; ")
                .append("AppRate:").append(rate);

        return sb.toString();
    }
}
