/*
 * Lists endpoint strings for a JSON response; a null array is left out.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiBaseDto {
	public String[] endpoints;
}
