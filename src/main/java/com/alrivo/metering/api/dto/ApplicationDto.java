/*
 * Maps an Application to its JSON view, with appId turned into a string.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.persistence.dao.Application;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApplicationDto {
	public String appId;
	public String appName;
	public Boolean active;

	public ApplicationDto( Application app ) {
		this.appId = app.appId.toString();
		this.appName = app.appName;
		// active is the inverse of the tombstone flag, so a tombstoned application shows false.
		this.active = !app.tombstone;
	}
}
