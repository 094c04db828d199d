/*
 * Represents one billing cycle in JSON in both directions: Jackson fills it through the empty
 * constructor and skips unknown properties, while the other constructor copies a BillingCycle
 * entity. Metering cycles are not set by either constructor and must be attached afterwards with
 * setMeteringCycles.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.alrivo.metering.api.serializer.IsoDateDeserializer;
import com.alrivo.metering.api.serializer.IsoDateSerializer;
import com.alrivo.metering.persistence.dao.BillingCycle;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BillingCycleDto {
	public Long billingID;
	public String cycleLabel;
	/**
	 * All three time fields go through IsoDateSerializer on output and IsoDateDeserializer on
	 * input.
	 */
	@JsonSerialize(using = IsoDateSerializer.class)
	@JsonDeserialize(using = IsoDateDeserializer.class)
	public Long startTime;
	@JsonSerialize(using = IsoDateSerializer.class)
	@JsonDeserialize(using = IsoDateDeserializer.class)
	public Long endTime;
	@JsonSerialize(using = IsoDateSerializer.class)
	@JsonDeserialize(using = IsoDateDeserializer.class)
	public Long updatedAt;
	public List<MeteringCycleDto> meteringCycles;

	public BillingCycleDto() {
	}

	public BillingCycleDto( BillingCycle billingCycle ) {
		this.billingID = billingCycle.billingId;
		this.cycleLabel = billingCycle.label;
		this.startTime = billingCycle.startTime;
		this.endTime = billingCycle.endTime;
		// updatedAt is the generation time of the latest metering cycle; when the cycle has none
		// yet it stays null and is left out of the JSON.
		if ( billingCycle.lastMeteringCycle != null ) {
			this.updatedAt = billingCycle.lastMeteringCycle.generatedAt;
		}
	}

	public void setMeteringCycles( List<MeteringCycleDto> dtoMeteringCycles ) {
		this.meteringCycles = dtoMeteringCycles;
	}
}
