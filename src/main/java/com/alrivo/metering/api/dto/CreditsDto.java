/*
 * Wraps the consumption credit and usage credit lists for one response; each list is set
 * separately, and one never set is omitted.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreditsDto {
	public List<CreditAwardDto> consumptionCredits;
	public List<CreditAwardDto> usageCredits;

	public void setConsumptionCredits( List<CreditAwardDto> dtoCreditConsumps ) {
		this.consumptionCredits = dtoCreditConsumps;
	}

	public void setUsageCredits( List<CreditAwardDto> dtoCreditUsages ) {
		this.usageCredits = dtoCreditUsages;
	}
}
