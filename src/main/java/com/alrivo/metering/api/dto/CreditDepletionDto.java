/*
 * Describes how much of a credit one CreditAllocation used up, placed by the billing and metering
 * cycle of its usage increment.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.CreditAllocation;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreditDepletionDto {
	public Long billingId;
	public Long meteringId;
	public String adapter;
	public String feature;
	public Double creditApplied;

	public CreditDepletionDto( CreditAllocation creditAlloc ) {
		this.billingId = creditAlloc.usageIncr.meteringCycle.billingCycle.billingId;
		this.meteringId = creditAlloc.usageIncr.meteringCycle.meteringId;
		// A usage-credit allocation names its item as feature or adapter by item type and reports
		// usageMatch; a consumption-credit allocation reports only consumpMatch; with neither,
		// creditApplied stays null.
		if ( creditAlloc.creditUsage != null ) {
			if ( creditAlloc.usageIncr.adapter.componentType.type == EnumTypes.ItemType.Feature ) {
				this.feature = creditAlloc.usageIncr.adapter.adapterName;
			} else {
				this.adapter = creditAlloc.usageIncr.adapter.adapterName;
			}
			this.creditApplied = creditAlloc.usageMatch;
		} else if ( creditAlloc.creditConsump != null ) {
			this.creditApplied = creditAlloc.consumpMatch;
		}
	}
}
