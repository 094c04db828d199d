/*
 * Shows one component's cumulative consumption from a ConsumptionCumulative, with the component's
 * adapter reported as the item. The owner and the per-metering-cycle detail are added after
 * construction through setApplication and setDrilled.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.persistence.dao.ConsumptionCumulative;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsumptionComponentDto {
	public String componentId;
	public String componentName;
	public String projectId;
	public String projectName;
	public String appId;
	public String appName;
	public Integer itemId;
	public String itemName;
	public String componentType;
	public Double consumptionValue;
	public String consumptionUnit;
	public List<ConsumptionDrilledDto> drilled;

	/**
	 * Reaches component, component.adapter and its componentType, so none of them may be null.
	 */
	public ConsumptionComponentDto( ConsumptionCumulative consumpCumul ) {
		// component
		this.componentId = consumpCumul.component.componentId.toString();
		this.componentName = consumpCumul.component.componentName;
		// item
		this.itemId = consumpCumul.component.adapter.adapterId;
		this.itemName = consumpCumul.component.adapter.adapterName;
		this.componentType = consumpCumul.component.adapter.componentType.type.toString();
		// consumption
		this.consumptionValue = consumpCumul.consumpValue;
		this.consumptionUnit = consumpCumul.component.adapter.componentType.unit.toString();
	}

	public void setApplication( ConsumptionCumulative consumpCumul ) {
		// Fills projectId and projectName when Configs.isSmsProduct() is true, otherwise appId and
		// appName; the other pair stays null and is omitted.
		if ( Configs.isSmsProduct() ) {
			this.projectId = consumpCumul.component.application.appId.toString();
			this.projectName = consumpCumul.component.application.appName;
		} else {
			this.appId = consumpCumul.component.application.appId.toString();
			this.appName = consumpCumul.component.application.appName;
		}
	}

	public void setDrilled( List<ConsumptionDrilledDto> dtoDrilled ) {
		this.drilled = dtoDrilled;
	}
}
