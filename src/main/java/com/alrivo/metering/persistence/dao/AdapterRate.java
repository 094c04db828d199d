/*
 * Holds an AdapterTier together with two numbers, unitsPerMillion and weight.
 */
package com.alrivo.metering.persistence.dao;

import com.alrivo.metering.common.EnumTypes;

import java.io.Serializable;

public class AdapterRate implements Serializable
{
    private static final long serialVersionUID = -886074014476522414L;

    public EnumTypes.AdapterTier tier;

    public double unitsPerMillion;

    public double weight;

    /**
     * The only constructor is private and sets nothing, so every field starts at its default.
     */
    private AdapterRate()
    {
    }

    /**
     * tier must be non-null here.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{ tier: ").append(tier.toString())
          .append(", unitsPerMillion: ").append(unitsPerMillion)
          .append(", weight: ").append(weight)
          .append(" }");
        return sb.toString();
    }
}
