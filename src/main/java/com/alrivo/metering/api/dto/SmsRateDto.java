/*
 * Outgoing JSON view of one SMS rate tier, copied from a persisted SmsRate; fields that are null
 * are left out of the output.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.SmsRate;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmsRateDto {
    public String tierName;
    public Double migrationRate;
    public Double replicationRate;

    public String unit;

    public SmsRateDto(SmsRate smsRate) {
        tierName = smsRate.tierName;
        migrationRate = smsRate.unitsPerMigrationMil;
        replicationRate = smsRate.unitsPerReplicationMil;
        // Built from scaledUnit() rather than toString(), unlike the unit labels in the other rate
        // and usage views.
        unit = "TaldadexUnits / " + EnumTypes.ConsumptionUnit.Events.scaledUnit();
    }
}
