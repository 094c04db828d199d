/*
 * Credit of creditAward scaled units for one adapter within a project, with begin and expiry
 * times, where creditRemain holds the amount not yet used.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class CreditConsumption implements Serializable
{
    private static final long serialVersionUID = -4170288491644341544L;

    private CreditConsumption()
    {
    }

    /**
     * creditRemain starts equal to creditAward, e.g. an award of 50.0 starts with 50.0 remaining.
     * consumpCreditId starts at 0.
     */
    public CreditConsumption(long beginAt, long expiryAt, Application project, Adapter adapter, double creditAward)
    {
        this.consumpCreditId = 0;
        this.beginAt = beginAt;
        this.expiryAt = expiryAt;
        this.adapter = adapter;
        this.project = project;
        this.creditAward = creditAward;
        this.creditRemain = creditAward;
    }

    /**
     * project, adapter and adapter.componentType.unit must be non-null; awardUnit is that unit's
     * scaled unit.
     */
    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ consumpCreditId: ").append(consumpCreditId)
          .append(", beginAt: ").append(beginAt)
          .append(", expiryAt: ").append(expiryAt)
          .append(", project: ").append(project.appName)
          .append(", adapter: ").append(adapter.adapterName)
          .append(", creditAward: ").append(creditAward)
          .append(", creditRemain: ").append(creditRemain)
          .append(", awardUnit: ").append(adapter.componentType.unit.scaledUnit())
          .append(" }");
        return sb.toString();
    }

    public long consumpCreditId;

    public long beginAt;

    public long expiryAt;

    public Application project;

    public Adapter adapter;

    public double creditAward;

    public double creditRemain;
}
