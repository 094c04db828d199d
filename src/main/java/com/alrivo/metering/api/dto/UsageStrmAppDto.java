/*
 * Per-application entry of a streaming usage report, seeded from a UsageSummary's application and
 * usage totals. plus() accumulates more summaries for the same app, setBreakdown() adds the
 * events, storage and feature split with its units, and setCycles() attaches per-cycle children;
 * parts that are never set are omitted from the JSON.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.UsageSummary;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageStrmAppDto {
    public String appId;
    public String appName;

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

    public List<UsageStrmCycleDto> usageByCycles;

    public UsageStrmAppDto(UsageSummary usageSummary) {
        appId = usageSummary.application.appId.toString();
        appName = usageSummary.application.appName;

        usageTotal = usageSummary.usageValue;
        usageCredit = usageSummary.usageCredit;
        usageBalance = usageSummary.usageBalance;
        usageUnit = "TaldadexUnits";
    }

    /**
     * Folds in only the usage triple, e.g. usageTotal 8.0 plus 4.0 gives 12.0; the breakdown
     * fields keep whatever setBreakdown last wrote.
     */
    public void plus(UsageSummary usageSummary) {
        this.usageTotal += usageSummary.usageValue;
        this.usageCredit += usageSummary.usageCredit;
        this.usageBalance += usageSummary.usageBalance;
    }

    /**
     * The parameter names shadow the usage fields, which is why the usage assignments below need
     * this.
     */
    public void setBreakdown(double eventConsump, double storageConsump, double featureConsump,
                             double eventUsage, double storageUsage, double featureUsage) {
        eventConsumption = eventConsump;
        storageConsumption = storageConsump;
        featureConsumption = featureConsump;

        this.eventUsage = eventUsage;
        this.storageUsage = storageUsage;
        this.featureUsage = featureUsage;

        // Each category gets its own unit, with features using the License unit, and the units are
        // set only when a breakdown is supplied.
        eventConsumptionUnit = EnumTypes.ConsumptionUnit.Events.toString();
        storageConsumptionUnit = EnumTypes.ConsumptionUnit.Storage.toString();
        featureConsumptionUnit = EnumTypes.ConsumptionUnit.License.toString();
    }

    public void setCycles(List<UsageStrmCycleDto> dtoUsageCycles) {
        usageByCycles = dtoUsageCycles;
    }
}
