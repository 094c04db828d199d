/*
 * Carries a tier name and a cost per million, either filled by Jackson through the empty
 * constructor or copied from an AdapterRate.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.persistence.dao.AdapterRate;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AdapterRateReqDto {
	public String tier;
	public Double costPerMil;

	public AdapterRateReqDto() {
	}

	public AdapterRateReqDto( AdapterRate adapterRate ) {
		this.tier = adapterRate.tier.toString();
		this.costPerMil = adapterRate.unitsPerMillion;
	}
}
