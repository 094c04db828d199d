/*
 * Shows one credit allocation against a metering cycle: which item it hit, which credit paid and
 * how much.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.CreditAllocation;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreditUtilizationDto {
	public Long meteringId;
	public String adapter;
	public String feature;
	public Long usageCreditId;
	public Long consumptionCreditId;
	public Double creditAwarded;
	public Double creditApplied;
	public String unit;

	public CreditUtilizationDto( CreditAllocation creditAlloc ) {
		this.meteringId = creditAlloc.usageIncr.meteringCycle.meteringId;
		// Items of type Feature go under feature and all others under adapter, so exactly one of
		// the two is set.
		if ( creditAlloc.usageIncr.adapter.componentType.type == EnumTypes.ItemType.Feature ) {
			this.feature = creditAlloc.usageIncr.adapter.adapterName;
		} else {
			this.adapter = creditAlloc.usageIncr.adapter.adapterName;
		}
		// Usage credit takes precedence when both references are set and carries the fixed unit
		// label, while consumption credit uses the adapter's unit. With neither set, only
		// meteringId and the item name are output.
		if ( creditAlloc.creditUsage != null ) {
			this.usageCreditId = creditAlloc.creditUsage.usageCreditId;
			this.creditAwarded = creditAlloc.creditUsage.creditAward;
			this.creditApplied = creditAlloc.usageMatch;
			this.unit = "AcmeUnits";
		} else if ( creditAlloc.creditConsump != null ) {
			this.consumptionCreditId = creditAlloc.creditConsump.consumpCreditId;
			this.creditAwarded = creditAlloc.creditConsump.creditAward;
			this.creditApplied = creditAlloc.consumpMatch;
			this.unit = creditAlloc.usageIncr.adapter.componentType.unit.toString();
		}
	}
}
