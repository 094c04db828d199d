/*
 * Records how much of a UsageIncremental was matched against one credit, either a
 * CreditConsumption or a CreditUsage.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class CreditAllocation implements Serializable
{
    private static final long serialVersionUID = -5804473695315930653L;

    private CreditAllocation()
    {
    }

    /**
     * Consumption-credit form: creditUsage stays null and usageMatch stays 0.
     */
    public CreditAllocation(UsageIncremental usageIncr, CreditConsumption creditConsump, double consumpMatch)
    {
        this.allocationId = 0;
        this.usageIncr = usageIncr;
        this.creditConsump = creditConsump;
        this.consumpMatch = consumpMatch;
    }

    /**
     * Usage-credit form: creditConsump stays null and consumpMatch stays 0.
     */
    public CreditAllocation(UsageIncremental usageIncr, CreditUsage creditUsage, double usageMatch)
    {
        this.allocationId = 0;
        this.usageIncr = usageIncr;
        this.creditUsage = creditUsage;
        this.usageMatch = usageMatch;
    }

    /**
     * Each credit part is printed only when its reference is non-null, so an allocation built by
     * either constructor shows just its own match. usageIncr must be non-null.
     */
    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ allocationId: ").append(allocationId)
          .append(", usageIncremental: ").append(usageIncr.usageIncId)
          .append(creditConsump == null ? "" : 
                (", creditConsum: " + creditConsump.consumpCreditId + ", consumpMatch: " + consumpMatch))
          .append(creditUsage == null ? "" : 
                (", creditUsage: " + creditUsage.usageCreditId + ", usageMatch: " + usageMatch))
          .append(" }");
        return sb.toString();
    }

    public long allocationId;

    public UsageIncremental usageIncr;

    public CreditConsumption creditConsump;

    public double consumpMatch;

    public CreditUsage creditUsage;

    public double usageMatch;
}
