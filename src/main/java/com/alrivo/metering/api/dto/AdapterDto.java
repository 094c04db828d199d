/*
 * Copies an Adapter into a flat JSON response, reaching through its component type and rate tier;
 * any field left null is dropped from the output.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.persistence.dao.Adapter;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AdapterDto {
	public Integer adapterId;
	public String adapterName;
	public String componentType;
	public String consumptionUnit;
	public Integer tierId;
	public String tierName;

	public AdapterDto( Adapter adapter ) {
		this.adapterId = adapter.adapterId;
		this.adapterName = adapter.adapterName;
		this.componentType = adapter.componentType.type.toString();
		this.consumptionUnit = adapter.componentType.unit.toString();
		// Reads adapter.rate.tier twice, once for its numeric code and once for its text, so an
		// adapter with no rate throws NullPointerException here.
		this.tierId = adapter.rate.tier.toVal();
		this.tierName = adapter.rate.tier.toString();
	}
}
