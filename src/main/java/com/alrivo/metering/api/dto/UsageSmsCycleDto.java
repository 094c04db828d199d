/*
 * Billing-cycle entry of an SMS usage report. The constructor copies the cycle's identity, bounds
 * and usage totals from a UsageSummary, and plus() folds in further summaries for the same cycle.
 * setBreakdown() and setProjects() fill in the migration and replication split and the per-project
 * children afterwards. Until those setters run, their fields stay null and are omitted from the
 * JSON.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.alrivo.metering.api.serializer.IsoDateSerializer;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.UsageSummary;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageSmsCycleDto {
    public Long billingId;
    public String cycleLabel;

    /**
     * Stored as a Long and written through IsoDateSerializer, so the JSON carries a formatted date
     * rather than the raw number.
     */
    @JsonSerialize(using = IsoDateSerializer.class)
    public Long startTime;

    @JsonSerialize(using = IsoDateSerializer.class)
    public Long endTime;

    //this is the metering time for this cycle
    @JsonSerialize(using = IsoDateSerializer.class)
    public Long updatedAt;

    public Double migrationReadConsumption;
    public Double migrationWriteConsumption;

    public Double replicationReadConsumption;
    public Double replicationWriteConsumption;
    public String consumptionUnit;

    public Double migrationReadUsage;
    public Double migrationWriteUsage;

    public Double replicationReadUsage;
    public Double replicationWriteUsage;

    public Double usageTotal;
    public Double usageCredit;
    public Double usageBalance;

    public String usageUnit;
    public List<UsageSmsProjectDto> usageByProjects;

    public UsageSmsCycleDto(UsageSummary usageSummary) {
        billingId = usageSummary.billingCycle.billingId;
        cycleLabel = usageSummary.billingCycle.label;

        startTime = usageSummary.billingCycle.startTime;
        endTime = usageSummary.billingCycle.endTime;

        // Without a recorded metering cycle, updatedAt stays null and the field is left out of the
        // output.
        if (usageSummary.billingCycle.lastMeteringCycle != null)
            updatedAt = usageSummary.billingCycle.lastMeteringCycle.generatedAt;

        usageTotal = usageSummary.usageValue;
        usageCredit = usageSummary.usageCredit;
        usageBalance = usageSummary.usageBalance;
        usageUnit = "TaldadexUnits";
    }

    /**
     * Only the usage triple is summed; breakdown and project fields keep what their setters wrote.
     * E.g. usageBalance 4.0 plus 1.5 becomes 5.5.
     */
    public void plus(UsageSummary usageSummary) {
        this.usageTotal += usageSummary.usageValue;
        this.usageCredit += usageSummary.usageCredit;
        this.usageBalance += usageSummary.usageBalance;
    }

    /**
     * Takes primitive doubles, so every breakdown field becomes non-null and appears in the JSON;
     * the consumption unit is set here as well, so it is present only once a breakdown exists.
     */
    public void setBreakdown(double migReadConsump, double migWriteConsump, double repReadConsump, double repWriteConsump,
                             double migReadUsage, double migWriteUsage, double repReadUsage, double repWriteUsage) {
        migrationReadConsumption = migReadConsump;
        migrationWriteConsumption = migWriteConsump;
        replicationReadConsumption = repReadConsump;
        replicationWriteConsumption = repWriteConsump;
        consumptionUnit = EnumTypes.ConsumptionUnit.Events.toString();

        migrationReadUsage = migReadUsage;
        migrationWriteUsage = migWriteUsage;
        replicationReadUsage = repReadUsage;
        replicationWriteUsage = repWriteUsage;
    }

    public void setProjects(List<UsageSmsProjectDto> dtoUsageProjects) {
        usageByProjects = dtoUsageProjects;
    }
}
