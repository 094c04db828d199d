/*
 * Serializable billing period with start and end times, a BillingTier, and a link to the last
 * MeteringCycle recorded in it. isUsed reports whether that link has been set.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class BillingCycle implements Serializable {

    private static final long serialVersionUID = -3932405056881260507L;

    public long billingId;

    public String label;

    public long startTime;

    public long endTime;

    public long createdAt;

    public BillingTier billingTier;

    public MeteringCycle lastMeteringCycle;

    /**
     * The no-argument constructor is private and leaves all fields at their defaults.
     */
    private BillingCycle()
    {
    }

    /**
     * createdAt takes the wall-clock time in milliseconds at construction, not a caller value.
     * lastMeteringCycle starts null, so isUsed() is false until a cycle is assigned.
     */
    public BillingCycle(long billingId, String label, long startTime, long endTime, BillingTier billingTier)
    {
        this.billingId = billingId;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.createdAt = System.currentTimeMillis();
        this.billingTier = billingTier;
        this.lastMeteringCycle = null;
    }

    public boolean isUsed()
    {
        return lastMeteringCycle != null;
    }

    /**
     * billingTier must be non-null; a missing last metering cycle prints as ".".
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{ billingId: ").append(billingId)
          .append(", label: ").append(label)
          .append(", startTime: ").append(startTime)
          .append(", endTime: ").append(endTime)
          .append(", createdAt: ").append(createdAt)
          .append(", billingTier: ").append(billingTier.tier.toString())
          .append(", lastMeteringId: ").append(lastMeteringCycle == null ? "." : lastMeteringCycle.meteringId)
          .append(" }");
        return sb.toString();
    }
}
