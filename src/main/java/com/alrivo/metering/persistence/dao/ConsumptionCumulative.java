/*
 * Running total of scaled consumption for one component within one billing cycle, built from
 * ConsumptionIncremental entries.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class ConsumptionCumulative implements Serializable
{
    private static final long serialVersionUID = 7503298003542538709L;

    private ConsumptionCumulative()
    {
    }

    /**
     * Reaches the billing cycle through the incremental's metering cycle, so that cycle must be
     * set. The total starts at that incremental's scaled value.
     */
    public ConsumptionCumulative(ConsumptionIncremental consumpIncr)
    {
        this.consumpSumId = 0;
        this.billingCycle = consumpIncr.meteringCycle.billingCycle;
        this.component = consumpIncr.component;
        this.consumpValue = consumpIncr.consumpScaled;
    }

    /**
     * Adds without comparing component or billing cycle, so the caller decides which incrementals
     * belong to this total. For example, starting from 1.5 and adding 2.25 gives 3.75.
     */
    public void add(ConsumptionIncremental consumpIncr)
    {
        this.consumpValue += consumpIncr.consumpScaled;
    }

    /**
     * The unit shown is the scaled unit of the component's adapter.
     */
    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ consumpSumId: ").append(consumpSumId)
          .append(", billingId: ").append(billingCycle.billingId)
          .append(", component: ").append(component.componentName)
          .append(", consumpValue: ").append(consumpValue)
          .append(", unit: ").append(component.adapter.componentType.unit.scaledUnit())
          .append(" }");
        return sb.toString();
    }

    public long consumpSumId;

    public BillingCycle billingCycle;

    public Component component;

    public double consumpValue;
}
