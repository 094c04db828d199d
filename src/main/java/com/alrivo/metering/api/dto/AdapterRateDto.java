/*
 * Builds a tier-rate response from an AdapterRate, pairing the stored figures with fixed unit
 * labels for the rate and the accelerator.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.AdapterRate;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AdapterRateDto {
	public Integer tierId;
	public String tierName;
	public Double rate;
	public String rateUnit;
	public Double accelerator;
	public String accelUnit;

	public AdapterRateDto( AdapterRate adapterRate ) {
		this.tierId = adapterRate.tier.toVal();
		this.tierName = adapterRate.tier.toString();
		this.rate = adapterRate.unitsPerMillion;
		this.rateUnit = "AcmeUnits / " + EnumTypes.ConsumptionUnit.Events.toString();
		// The stored weight is a fraction shown as a percent: a weight of 0.25 gives an
		// accelerator of 25.0.
		this.accelerator = adapterRate.weight * 100.0;
		this.accelUnit = "% AcmeUnits";
	}
}
