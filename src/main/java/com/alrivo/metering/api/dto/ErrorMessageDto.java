/*
 * Carries one error reason as a JSON body; a null reason yields an empty object.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorMessageDto {
	public String reason;

	public ErrorMessageDto( String reason ) {
		this.reason = reason;
	}
}
