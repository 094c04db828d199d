/*
 * Single usage-summary record for one billing cycle and application, with optional itemized lines.
 * The constructor takes the cycle data and usage totals from a UsageSummary, plus() adds further
 * summaries, setApplication() names the owner and setItems() attaches UsageItemDto lines.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.alrivo.metering.api.serializer.IsoDateSerializer;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.persistence.dao.Application;
import com.alrivo.metering.persistence.dao.UsageSummary;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageSummaryDto {
    public Long billingId;
    public String cycleLabel;
    @JsonSerialize(using = IsoDateSerializer.class)
    public Long startTime;

    @JsonSerialize(using = IsoDateSerializer.class)
    public Long endTime;

    //this is the metering time for this cycle
    @JsonSerialize(using = IsoDateSerializer.class)
    public Long updatedAt;

    public String projectId;
    public String projectName;

    public String appId;
    public String appName;

    public Double usageTotal;
    public Double usageCredit;
    public Double usageBalance;
    public String usageUnit;

    public List<UsageItemDto> usageItemized;

    public UsageSummaryDto(UsageSummary usageSummary) {
        billingId = usageSummary.billingCycle.billingId;
        cycleLabel = usageSummary.billingCycle.label;

        startTime = usageSummary.billingCycle.startTime;
        endTime = usageSummary.billingCycle.endTime;

        // updatedAt is filled only when a last metering cycle exists; otherwise NON_NULL leaves it
        // out.
        if (usageSummary.billingCycle.lastMeteringCycle != null)
            updatedAt = usageSummary.billingCycle.lastMeteringCycle.generatedAt;

        usageTotal = usageSummary.usageValue;
        usageCredit = usageSummary.usageCredit;
        usageBalance = usageSummary.usageBalance;
        usageUnit = "TaldadexUnits";
    }

    /**
     * Keeps a running sum of usage, credit and balance, e.g. a usageTotal of 10.0 plus 5.0 gives
     * 15.0.
     */
    public void plus(UsageSummary usageSummary) {
        this.usageTotal += usageSummary.usageValue;
        this.usageCredit += usageSummary.usageCredit;
        this.usageBalance += usageSummary.usageBalance;
    }

    public void setApplication(Application app) {
        // Depending on the product setting, the same application lands in either the project
        // fields or the app fields, so one call fills one pair and leaves the other pair as it
        // was.
        if (Configs.isSmsProduct()) {
            projectId = app.appId.toString();
            projectName = app.appName;
        } else {
            appId = app.appId.toString();
            appName = app.appName;
        }
    }

    public void setItems(List<UsageItemDto> dtoUsageItemized) {
        usageItemized = dtoUsageItemized;
    }
}
