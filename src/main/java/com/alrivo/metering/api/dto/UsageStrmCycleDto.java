/*
 * Billing-cycle entry of a streaming usage report, the cycle-keyed twin of UsageStrmAppDto. The
 * constructor copies the cycle id, label, bounds, last metering time and usage totals, and plus()
 * adds more summaries for the same cycle. setBreakdown() and setApps() fill in the events, storage
 * and feature split and the per-application children. Null fields, including any that are never
 * set, are omitted from the JSON.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.alrivo.metering.api.serializer.IsoDateSerializer;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.UsageSummary;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageStrmCycleDto {
    public Long billingId;
    public String cycleLabel;

    /**
     * Kept as a Long internally and written as a formatted date by IsoDateSerializer.
     */
    @JsonSerialize(using = IsoDateSerializer.class)
    public Long startTime;

    @JsonSerialize(using = IsoDateSerializer.class)
    public Long endTime;

    //this is the metering time for this cycle
    @JsonSerialize(using = IsoDateSerializer.class)
    public Long updatedAt;

    public Double eventConsumption;
    public String eventConsumptionUnit;

    public Double storageConsumption;
    public String storageConsumptionUnit;

    public Double featureConsumption;
    public String featureConsumptionUnit;

    public Double eventUsage;
    public Double storageUsage;
    public Double featureUsage;

    public Double usageTotal;
    public Double usageCredit;
    public Double usageBalance;
    public String usageUnit;
    public List<UsageStrmAppDto> usageByApps;

    public UsageStrmCycleDto(UsageSummary usageSummary) {
        billingId = usageSummary.billingCycle.billingId;
        cycleLabel = usageSummary.billingCycle.label;

        startTime = usageSummary.billingCycle.startTime;
        endTime = usageSummary.billingCycle.endTime;

        // If the cycle has no metering run yet, updatedAt stays null and is dropped from the
        // output.
        if (usageSummary.billingCycle.lastMeteringCycle != null)
            updatedAt = usageSummary.billingCycle.lastMeteringCycle.generatedAt;

        usageTotal = usageSummary.usageValue;
        usageCredit = usageSummary.usageCredit;
        usageBalance = usageSummary.usageBalance;
        usageUnit = "TaldadexUnits";
    }

    /**
     * Adds the other summary's usage, credit and balance, e.g. totals 6.0 and 1.0 give 7.0; each
     * field must be non-null because += unboxes it.
     */
    public void plus(UsageSummary usageSummary) {
        this.usageTotal += usageSummary.usageValue;
        this.usageCredit += usageSummary.usageCredit;
        this.usageBalance += usageSummary.usageBalance;
    }

    /**
     * Replaces all six breakdown values at once and stamps their units; the parameters share names
     * with the usage fields, hence the this qualifiers.
     */
    public void setBreakdown(double eventConsump, double storageConsump, double featureConsump,
                             double eventUsage, double storageUsage, double featureUsage) {
        eventConsumption = eventConsump;
        storageConsumption = storageConsump;
        featureConsumption = featureConsump;

        this.eventUsage = eventUsage;
        this.storageUsage = storageUsage;
        this.featureUsage = featureUsage;

        eventConsumptionUnit = EnumTypes.ConsumptionUnit.Events.toString();
        storageConsumptionUnit = EnumTypes.ConsumptionUnit.Storage.toString();
        featureConsumptionUnit = EnumTypes.ConsumptionUnit.License.toString();
    }

    public void setApps(List<UsageStrmAppDto> dtoUsageApps) {
        usageByApps = dtoUsageApps;
    }
}
