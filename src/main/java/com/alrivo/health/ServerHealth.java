package com.alrivo.health;

import com.alrivo.runtime.monitor.ServerHealthMXBean;
import com.alrivo.uuid.UUID;

import java.util.Locale;

/**
 * A health snapshot of one server. The CPU rate is what the server's process uses, in cores (1.0
 * is one core fully busy); the rate per core is that share of all the server's cores, from 0 to 1,
 * which is what load balancing compares across servers.
 */
public class ServerHealth implements ComponentHealth, ServerHealthMXBean {
    public UUID uuid;
    public String fqServerName;
    public float cpuRate;
    public int cores;
    public float cpuRatePerCore;
    public long memory;
    public String diskFree;
    public String elasticsearchFree;

    /**
     * A server that reports no core count is taken to have one core.
     */
    public ServerHealth(UUID uuid, String fqServerName, float cpuRate, int cores, long memory, String diskFree,
            String elasticsearchFree) {
        this.uuid = uuid;
        this.fqServerName = fqServerName;
        this.cpuRate = cpuRate;
        // A zero or negative count becomes 1, so the rate per core stays finite. For example, 2.5
        // cores used out of 4 gives 0.625.
        this.cores = cores > 0 ? cores : 1;
        this.cpuRatePerCore = cpuRate / this.cores;
        this.memory = memory;
        this.diskFree = diskFree;
        this.elasticsearchFree = elasticsearchFree;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * The CPU rate as a percentage of one core, so a server using two and a half cores shows
     * "250.0%".
     */
    public String getCpu() {
        // Locale.ROOT keeps the decimal point a dot whatever the JVM's locale.
        return String.format(Locale.ROOT, "%.1f%%", cpuRate * 100);
    }

    public long getMemory() {
        return memory;
    }

    public String getFqServerName() {
        return fqServerName;
    }

    public String getDiskFree() {
        return diskFree;
    }

    public String getElasticsearchFree() {
        return elasticsearchFree;
    }

    public float getCpuRatePerCore() {
        return cpuRatePerCore;
    }

    /**
     * Replaces the rate per core, for instance by its average over recent reports; the reported
     * CPU rate stays as it was.
     */
    public void updateCpuUsagePerCore(float cpuRatePerCore) {
        // cpuRate and cores are left alone, so afterwards cpuRatePerCore need not equal cpuRate /
        // cores.
        this.cpuRatePerCore = cpuRatePerCore;
    }
}
