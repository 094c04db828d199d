/*
 * Reports a feature adapter's accelerator together with a subscription label supplied by the
 * caller.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.persistence.dao.Adapter;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class FeatureRateDto {
	public Integer itemId;
	public String featureName;
	public String subscription;
	public Double accelerator;
	public String unit;

	public FeatureRateDto( Adapter adapter, String subscription ) {
		this.itemId = adapter.adapterId;
		this.featureName = adapter.adapterName;
		this.subscription = subscription;
		// weight is a fraction shown as a percent, so 0.5 becomes 50.0 next to the percent unit
		// label.
		this.accelerator = adapter.weight * 100.0;
		this.unit = "% AcmeUnits";
	}
}
