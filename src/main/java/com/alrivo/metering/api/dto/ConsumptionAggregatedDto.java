/*
 * Sums cumulative usage rows for one billing cycle and adapter into a single JSON total. The
 * constructor seeds every field from the first UsageCumulative, plus() adds the six consumption
 * and usage amounts of each further row, and setApplication and setComponents are called
 * separately to attach the owner and the per-component breakdown.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.alrivo.metering.api.serializer.IsoDateSerializer;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.persistence.dao.UsageCumulative;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsumptionAggregatedDto {
	public Long billingId;
	public String cycleLabel;
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long startTime;
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long endTime;
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long updatedAt;
	public String projectId;
	public String projectName;
	public String appId;
	public String appName;
	public Integer itemId;
	public String itemName;
	public String componentType;
	public Double consumptionTotal;
	public Double consumptionCredit;
	public Double consumptionBalance;
	public String consumptionUnit;
	public Double usageTotal;
	public Double usageCredit;
	public Double usageBalance;
	public String usageUnit;
	public List<ConsumptionComponentDto> components;

	/**
	 * Billing cycle and item fields come from this first row alone; plus() changes only the
	 * amounts.
	 */
	public ConsumptionAggregatedDto( UsageCumulative usageCumul ) {
		// billing cycle
		this.billingId = usageCumul.billingCycle.billingId;
		this.cycleLabel = usageCumul.billingCycle.label;
		this.startTime = usageCumul.billingCycle.startTime;
		this.endTime = usageCumul.billingCycle.endTime;
		// updatedAt stays null, and is omitted, while the cycle has no metering cycle yet.
		if( usageCumul.billingCycle.lastMeteringCycle != null ) {
			this.updatedAt = usageCumul.billingCycle.lastMeteringCycle.generatedAt;
		}
		// item
		this.itemId = usageCumul.adapter.adapterId;
		this.itemName = usageCumul.adapter.adapterName;
		this.componentType = usageCumul.adapter.componentType.type.toString();
		// consumption
		this.consumptionTotal = usageCumul.consumpValue;
		this.consumptionCredit = usageCumul.consumpCredit;
		this.consumptionBalance = usageCumul.consumpBalance;
		this.consumptionUnit = usageCumul.adapter.componentType.unit.toString();
		// usage
		this.usageTotal = usageCumul.usageValue;
		this.usageCredit = usageCumul.usageCredit;
		this.usageBalance = usageCumul.usageBalance;
		// Usage amounts carry a fixed unit label, while consumption takes the adapter's own unit.
		this.usageUnit = "AcmeUnits";
	}

	/**
	 * Adds in place: with consumptionTotal at 10.0 after the constructor and a row whose
	 * consumpValue is 2.5, the total becomes 12.5. Each Double is unboxed, so a null running total
	 * or a null row value throws NullPointerException.
	 */
	public void plus( UsageCumulative usageCumul ) {
		// consumption
		this.consumptionTotal += usageCumul.consumpValue;
		this.consumptionCredit += usageCumul.consumpCredit;
		this.consumptionBalance += usageCumul.consumpBalance;
		// usage
		this.usageTotal += usageCumul.usageValue;
		this.usageCredit += usageCumul.usageCredit;
		this.usageBalance += usageCumul.usageBalance;
	}

	public void setApplication( UsageCumulative usageCumul ) {
		// The owner goes under project fields when Configs.isSmsProduct() is true, otherwise under
		// app fields.
		if ( Configs.isSmsProduct() ) {
			this.projectId = usageCumul.application.appId.toString();
			this.projectName = usageCumul.application.appName;
		} else {
			this.appId = usageCumul.application.appId.toString();
			this.appName = usageCumul.application.appName;
		}
	}

	public void setComponents( List<ConsumptionComponentDto> dtoComponents ) {
		this.components = dtoComponents;
	}
}
