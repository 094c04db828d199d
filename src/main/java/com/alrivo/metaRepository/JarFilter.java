package com.alrivo.metaRepository;

import com.alrivo.runtime.components.JarType;
import com.alrivo.uuid.UUID;

/**
 * Selects user-defined jars by file name and/or UUID within one jar type, for
 * UserJarsDbOperations.query.
 */
public class JarFilter {

    private final String jarName;
    private final UUID uuid;
    private final JarType type;

    /**
     * No argument is checked; any may be null, and each getter returns exactly what was passed.
     */
    public JarFilter(String jarName, UUID uuid, JarType type) {
        this.jarName = jarName;
        this.uuid = uuid;
        this.type = type;
    }

    public String getJarName() {
        return jarName;
    }

    public UUID getUuid() {
        return uuid;
    }

    public JarType getType() {
        return type;
    }
}
