/*
 * Records the source position a component reached for a given distribution id, and keeps a
 * readable copy of that position next to the raw one.
 */
package com.alrivo.metering.persistence.dao;

import com.alrivo.recovery.SourcePosition;

import java.io.Serializable;

public class ConsumptionChkpt implements Serializable
{
    private static final long serialVersionUID = 896501045079528177L;

    private ConsumptionChkpt()
    {
    }

    /**
     * prettyPosition is computed once here, so changing position later does not refresh it. A null
     * position is stored as ".". chkptId starts at 0.
     */
    public ConsumptionChkpt(Component component, String distributionId, SourcePosition position)
    {
        this.chkptId = 0;
        this.component = component;
        this.distributionId = distributionId;
        this.position = position;
        this.prettyPosition = position == null ? "." : position.toHumanReadableString();
    }

    /**
     * Reads component.componentName, so component must be non-null.
     */
    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ chkptId: ").append(chkptId)
          .append(", component: ").append(component.componentName)
          .append(", distributionId: ").append(distributionId)
          .append(", position: ").append(prettyPosition)
          .append(" }");
        return sb.toString();
    }

    public long chkptId;

    public Component component;

    public String distributionId;

    public SourcePosition position;

    public String prettyPosition;
}
