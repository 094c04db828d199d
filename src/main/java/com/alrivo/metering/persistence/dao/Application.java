/*
 * Serializable application record that can point to another Application as its project and carries
 * a tombstone flag.
 */
package com.alrivo.metering.persistence.dao;

import com.alrivo.metering.common.EnumTypes;
import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class Application implements Serializable
{
    private static final long serialVersionUID = 2464613211415236062L;

    /**
     * Leaves every field at its default: null references and tombstone false.
     */
    public Application()
    {
    }

    /**
     * A new record always starts with tombstone false. project may be null, which toString prints
     * as ".".
     */
    public Application(Application project, UUID appId, String appName, EnumTypes.AppType appType)
    {
        this.project = project;
        this.appId = appId;
        this.appName = appName;
        this.appType = appType;
        this.tombstone = false;
    }

    /**
     * Only the project's name is printed, not its whole toString, so a chain of projects is not
     * walked. appType must be non-null.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{ project: ").append(project == null ? "." : project.appName)
          .append(", appId: ").append(appId)
          .append(", appName: ").append(appName)
          .append(", appType: ").append(appType.toString())
          .append(", tombstone: ").append(tombstone)
          .append(" }");
        return sb.toString();
    }

    public Application project;

    public UUID appId;

    public String appName;

    public EnumTypes.AppType appType;

    public boolean tombstone;
}
