/*
 * Describes one incremental consumption record together with the metering cycle and billing cycle
 * it belongs to, as an entry in a component's drilled list.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.alrivo.metering.api.serializer.IsoDateSerializer;
import com.alrivo.metering.persistence.dao.ConsumptionIncremental;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsumptionDrilledDto {
	public Long billingId;
	public String cycleLabel;
	public Long meteringId;
	/**
	 * Times are written through IsoDateSerializer; this class is output only and has no
	 * no-argument constructor.
	 */
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long startTime;
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long endTime;
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long generatedAt;
	public String serverId;
	public Double consumptionValue;

	public ConsumptionDrilledDto( ConsumptionIncremental consumpIncr ) {
		// billing cycle
		this.billingId = consumpIncr.meteringCycle.billingCycle.billingId;
		this.cycleLabel = consumpIncr.meteringCycle.billingCycle.label;
		// metering cycle
		this.meteringId = consumpIncr.meteringCycle.meteringId;
		this.startTime = consumpIncr.meteringCycle.startTime;
		this.endTime = consumpIncr.meteringCycle.endTime;
		this.generatedAt = consumpIncr.meteringCycle.generatedAt;
		// server
		this.serverId = consumpIncr.serverId.toString();
		// consumption
		this.consumptionValue = consumpIncr.consumpScaled;
	}
}
