/*
 * Pairs an adapter's id, name and item type with a rate and unit chosen by the caller; the empty
 * constructor leaves every field null so it can be filled field by field.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.persistence.dao.Adapter;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ItemRateDto {
	public Integer itemId;
	public String itemName;
	public String itemType;
	public Double rate;
	public String unit;

	public ItemRateDto() {
	}

	public ItemRateDto( Adapter adapter, double rate, String unit ) {
		this.itemId = adapter.adapterId;
		this.itemName = adapter.adapterName;
		this.itemType = adapter.componentType.type.toString();
		this.rate = rate;
		this.unit = unit;
	}
}
