/*
 * Credit for a project with begin and expiry times, an awarded amount and a remaining amount.
 * Unlike CreditConsumption it names no adapter, and so no unit.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class CreditUsage implements Serializable
{
    private static final long serialVersionUID = -4531925068737608204L;

    private CreditUsage()
    {
    }

    /**
     * creditRemain starts equal to creditAward, and usageCreditId starts at 0.
     */
    public CreditUsage(long beginAt, long expiryAt, Application project, double creditAward)
    {
        this.usageCreditId = 0;
        this.beginAt = beginAt;
        this.expiryAt = expiryAt;
        this.project = project;
        this.creditAward = creditAward;
        this.creditRemain = creditAward;
    }

    /**
     * project must be non-null.
     */
    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ usageCreditId: ").append(usageCreditId)
          .append(", beginAt: ").append(beginAt)
          .append(", expiryAt: ").append(expiryAt)
          .append(", project: ").append(project.appName)
          .append(", creditAward: ").append(creditAward)
          .append(", creditRemain: ").append(creditRemain)
          .append(" }");
        return sb.toString();
    }

    public long usageCreditId;

    public long beginAt;

    public long expiryAt;

    public Application project;

    public double creditAward;

    public double creditRemain;
}
