/*
 * JSON view of one storage adapter's rate, taken from the adapter's weight, alongside its id, name
 * and component type.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.Adapter;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StorageRateDto {
    public Integer adapterId;
    public String adapterName;
    public String componentType;
    public Double rate;

    public String unit;

    public StorageRateDto(Adapter adapter) {
        adapterId = adapter.adapterId;
        adapterName = adapter.adapterName;
        componentType = adapter.componentType.type.toString();
        rate = adapter.weight;
        // Unlike the SMS rate label, this uses the Storage unit's plain toString() after the fixed
        // TaldadexUnits prefix.
        unit = "TaldadexUnits / " + EnumTypes.ConsumptionUnit.Storage.toString();
    }
}
