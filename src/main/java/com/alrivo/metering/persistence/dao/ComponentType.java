/*
 * Pairs an item type with the consumption unit that decides how raw consumption is scaled and
 * merged for components of this type.
 */
package com.alrivo.metering.persistence.dao;

import com.alrivo.metering.common.EnumTypes;

import java.io.Serializable;

public class ComponentType implements Serializable
{
    private static final long serialVersionUID = -4007894173448816921L;

    public EnumTypes.ItemType type;

    public EnumTypes.ConsumptionUnit unit;

    /**
     * Both type and unit must be non-null.
     */
    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ type: ").append(type.toString())
          .append(", unit: ").append(unit.toString())
          .append(" }");
        return sb.toString();
    }
}
