/*
 * Serializable record of one metered component, identified by a UUID, linked to its Application
 * and Adapter, and carrying a tombstone flag.
 */
package com.alrivo.metering.persistence.dao;

import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class Component implements Serializable
{
    private static final long serialVersionUID = -1656045711068258129L;

    public Component()
    {
    }

    /**
     * Copies only the UUID and full name from the metadata object. application and adapter stay
     * null until assigned, and tombstone starts false.
     */
    public Component(MetaInfo.MetaObject metaInfo)
    {
        componentId = metaInfo.getUuid();
        componentName = metaInfo.getFullName();
        tombstone = false;
    }

    /**
     * A null application or adapter prints as "."; only their names are shown.
     */
    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ componentId: ").append(componentId)
          .append(", componentName: ").append(componentName)
          .append(", application: ").append(application == null ? "." : application.appName)
          .append(", project/adapter: ").append(adapter == null ? "." : adapter.adapterName)
          .append(", tombstone: ").append(tombstone)
          .append(" }");
        return sb.toString();
    }

    public UUID componentId;

    public String componentName;

    public Application application;

    public Adapter adapter;

    public boolean tombstone;
}
