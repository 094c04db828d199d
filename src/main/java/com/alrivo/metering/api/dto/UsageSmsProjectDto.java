/*
 * Per-project entry of an SMS usage report, mirroring UsageSmsCycleDto with the roles swapped: it
 * is keyed by the application's id and name and nests per-cycle entries instead of per-project
 * ones. The constructor seeds the usage totals, plus() accumulates more summaries for the project,
 * and the setters attach the breakdown and the children later.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.UsageSummary;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageSmsProjectDto {
    public String projectId;
    public String projectName;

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

    public List<UsageSmsCycleDto> usageByCycles;

    public UsageSmsProjectDto(UsageSummary usageSummary) {
        // appId is exposed as a string, and calling toString() on it requires it to be set.
        projectId = usageSummary.application.appId.toString();
        projectName = usageSummary.application.appName;

        usageTotal = usageSummary.usageValue;
        usageCredit = usageSummary.usageCredit;
        usageBalance = usageSummary.usageBalance;
        usageUnit = "TaldadexUnits";
    }

    /**
     * Adds another summary's usage, credit and balance, e.g. usageCredit 3.0 plus 2.0 gives 5.0;
     * the breakdown is not recomputed.
     */
    public void plus(UsageSummary usageSummary) {
        this.usageTotal += usageSummary.usageValue;
        this.usageCredit += usageSummary.usageCredit;
        this.usageBalance += usageSummary.usageBalance;
    }

    /**
     * Overwrites rather than adds, so a later call replaces the whole migration and replication
     * split.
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

    public void setCycles(List<UsageSmsCycleDto> dtoUsageCycles) {
        usageByCycles = dtoUsageCycles;
    }
}
