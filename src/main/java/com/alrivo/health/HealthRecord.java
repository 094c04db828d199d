package com.alrivo.health;

import java.util.HashMap;
import java.util.Map;

/**
 * The health of the cluster at one moment: the servers and the applications, each keyed by its
 * fully qualified name. The health system takes it as the latest state for load balancing.
 */
public class HealthRecord {
    private final Map<String, ServerHealth> serverHealthMap;
    private final Map<String, AppHealth> appHealthMap;

    public HealthRecord(Map<String, ServerHealth> serverHealthMap, Map<String, AppHealth> appHealthMap) {
        // Copies the given maps, so later changes by the caller do not reach the record. A null
        // map gives an empty one.
        this.serverHealthMap = serverHealthMap == null ? new HashMap<>() : new HashMap<>(serverHealthMap);
        this.appHealthMap = appHealthMap == null ? new HashMap<>() : new HashMap<>(appHealthMap);
    }

    /**
     * Returns the record's own map, so changes to it change the record.
     */
    public Map<String, ServerHealth> getServerHealthMap() {
        return serverHealthMap;
    }

    public Map<String, AppHealth> getAppHealthMap() {
        return appHealthMap;
    }
}
