/*
 * Request-side counterpart of SmsRateDto, carrying the same three SmsRate values under tier and
 * cost-per-mil names.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.persistence.dao.SmsRate;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmsRateReqDto {
    public String tier;
    public Double migrationCostPerMil;
    public Double replicationCostPerMil;

    /**
     * The empty constructor lets Jackson create the object before filling the public fields from a
     * request body.
     */
    public SmsRateReqDto() {
    }

    public SmsRateReqDto(SmsRate smsRate) {
        tier = smsRate.tierName;
        migrationCostPerMil = smsRate.unitsPerMigrationMil;
        replicationCostPerMil = smsRate.unitsPerReplicationMil;
    }
}
