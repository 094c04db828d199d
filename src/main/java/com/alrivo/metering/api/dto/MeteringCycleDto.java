/*
 * Copies a MeteringCycle's id and its start, end and generation times for output, each time
 * written through IsoDateSerializer.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.alrivo.metering.api.serializer.IsoDateSerializer;
import com.alrivo.metering.persistence.dao.MeteringCycle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MeteringCycleDto {
	public Long meteringId;
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long startTime;
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long endTime;
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long generatedAt;

	/**
	 * Instances fill the meteringCycles list of BillingCycleDto; any null time is left out of the
	 * JSON.
	 */
	public MeteringCycleDto( MeteringCycle meteringCycle ) {
		this.meteringId = meteringCycle.meteringId;
		this.startTime = meteringCycle.startTime;
		this.endTime = meteringCycle.endTime;
		this.generatedAt = meteringCycle.generatedAt;
	}
}
