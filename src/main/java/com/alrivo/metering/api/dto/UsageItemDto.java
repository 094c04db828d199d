/*
 * Per-adapter line of a usage report, seeded from one UsageCumulative and grown by plus() with
 * further records for the same adapter. Consumption, in the component's own unit, and usage, in
 * TaldadexUnits, each carry a total, a credit and a balance; null fields drop out of the JSON.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.persistence.dao.UsageCumulative;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageItemDto {
    public Integer itemId;
    public String itemName;
    public String componentType;

    //includes only if component supports consumption calculation
    public Double consumptionTotal;
    public Double consumptionCredit;
    public Double consumptionBalance;

    public String consumptionUnit;

    public Double usageTotal;
    public Double usageCredit;
    public Double usageBalance;

    public String usageUnit;

    public UsageItemDto(UsageCumulative usageCumul) {
        itemId = usageCumul.adapter.adapterId;
        itemName = usageCumul.adapter.adapterName;
        componentType = usageCumul.adapter.componentType.type.toString();

        consumptionTotal = usageCumul.consumpValue;
        consumptionCredit = usageCumul.consumpCredit;
        consumptionBalance = usageCumul.consumpBalance;

        // The consumption unit comes from the adapter's component type, so items of different
        // types report different units.
        consumptionUnit = usageCumul.adapter.componentType.unit.toString();

        usageTotal = usageCumul.usageValue;
        usageCredit = usageCumul.usageCredit;
        usageBalance = usageCumul.usageBalance;

        usageUnit = "TaldadexUnits";
    }

    /**
     * Adds another record's figures to the running sums, e.g. usageTotal 10.0 plus usageValue 2.5
     * gives 12.5; each += unboxes both sides, so every summed field must be non-null.
     */
    public void plus(UsageCumulative usageCumul) {
        if (usageCumul.adapter.componentType.type.hasConsumption()) {
            this.consumptionTotal += usageCumul.consumpValue;
            this.consumptionCredit += usageCumul.consumpCredit;
            this.consumptionBalance += usageCumul.consumpBalance;
        }

        this.usageTotal += usageCumul.usageValue;
        this.usageCredit += usageCumul.usageCredit;
        this.usageBalance += usageCumul.usageBalance;
    }
}
