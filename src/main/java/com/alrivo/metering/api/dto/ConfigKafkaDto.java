/*
 * Holds the bootstrap broker list and the broker version as plain strings; the empty constructor
 * lets Jackson fill it from a request.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigKafkaDto {
	public String bootstrapBrokers;
	public String brokerVersion;

	public ConfigKafkaDto() {
	}

	public ConfigKafkaDto( String brokers, String version ) {
		this.bootstrapBrokers = brokers;
		this.brokerVersion = version;
	}
}
