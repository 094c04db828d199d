/*
 * Flattens a Component together with its adapter and its owning application into one JSON object.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.persistence.dao.Component;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ComponentDto {
	public String componentId;
	public String componentName;
	public Integer adapterId;
	public String adapterName;
	public String componentType;
	public String consumptionUnit;
	public String projectId;
	public String projectName;
	public String appId;
	public String appName;
	public Boolean active;

	/**
	 * component.adapter, its componentType and component.application are all dereferenced, so none
	 * of them may be null.
	 */
	public ComponentDto( Component component ) {
		this.componentId = component.componentId.toString();
		this.componentName = component.componentName;
		this.adapterId = component.adapter.adapterId;
		this.adapterName = component.adapter.adapterName;
		this.componentType = component.adapter.componentType.type.toString();
		this.consumptionUnit = component.adapter.componentType.unit.toString();
		this.active = !component.tombstone;
		// The owner goes under projectId and projectName when Configs.isSmsProduct() is true and
		// under appId and appName otherwise; the unused pair stays null and is omitted.
		if ( Configs.isSmsProduct() ) {
			this.projectId = component.application.appId.toString();
			this.projectName = component.application.appName;
		} else {
			this.appId = component.application.appId.toString();
			this.appName = component.application.appName;
		}
	}
}
