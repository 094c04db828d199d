/*
 * Serializable record of one adapter: its id and name, app type, ComponentType (item type and
 * consumption unit), AdapterRate and a weight. The metering records reach a component's
 * consumption unit through component.adapter.componentType.unit.
 */
package com.alrivo.metering.persistence.dao;

import com.alrivo.metering.common.EnumTypes;

import java.io.Serializable;

public class Adapter implements Serializable
{
    private static final long serialVersionUID = -3516003926002341405L;

    public int adapterId;

    public String adapterName;

    public String nameSuffix;

    public EnumTypes.AppType appType;

    public ComponentType componentType;

    public AdapterRate rate;

    public double weight;

    /**
     * Joins name and suffix with one space; a null suffix is appended as the text "null", e.g. "X
     * null".
     */
    public String getItemName()
    {
        return adapterName + " " + nameSuffix;
    }

    /**
     * appType, componentType with its type, and rate with its tier must all be non-null. Rate and
     * component type are shown only by their tier and type.
     */
    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ adapterId: ").append(adapterId)
          .append(", adapterName: ").append(adapterName)
          .append(", nameSuffix: ").append(nameSuffix)
          .append(", appType: ").append(appType.toString())
          .append(", componentType: ").append(componentType.type.toString())
          .append(", rate: ").append(rate.tier.toString())
          .append(", weight: ").append(weight)
          .append(" }");
        return sb.toString();
    }
}
