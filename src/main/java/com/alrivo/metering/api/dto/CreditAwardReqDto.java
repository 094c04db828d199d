/*
 * Request body for granting credit: project and adapter are plain strings, and the begin and
 * expiry times are read through IsoDateDeserializer into Long fields.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.alrivo.metering.api.serializer.IsoDateDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreditAwardReqDto {
	public String project;
	public String adapter;
	@JsonDeserialize(using = IsoDateDeserializer.class)
	public Long beginAt;
	@JsonDeserialize(using = IsoDateDeserializer.class)
	public Long expiryAt;
	public Double credit;
}
