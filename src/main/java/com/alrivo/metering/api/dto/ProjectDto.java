/*
 * Shows an Application as a project, exposing only its id as a string and its name.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.persistence.dao.Application;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectDto {
	public String projectId;
	public String projectName;

	public ProjectDto( Application project ) {
		this.projectId = project.appId.toString();
		this.projectName = project.appName;
	}
}
