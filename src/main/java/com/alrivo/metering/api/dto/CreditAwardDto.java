/*
 * Presents one credit grant built from either a usage credit or a consumption credit; the
 * constructor used decides which id field is filled and which unit applies. Depletion entries are
 * attached later through setCreditDepletions.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.alrivo.metering.api.serializer.IsoDateSerializer;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.persistence.dao.CreditConsumption;
import com.alrivo.metering.persistence.dao.CreditUsage;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreditAwardDto {
	public Long usageCreditId;
	public Long consumptionCreditId;
	public String projectId;
	public String projectName;
	public String adapter;
	@JsonSerialize(using = IsoDateSerializer.class)
	public Long beginAt;
	@JsonSerialize(using = IsoDateSerializer.class)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public Long expiryAt;
	public Double creditAwarded;
	public Double creditRemaining;
	public String unit;
	public List<CreditDepletionDto> creditDepletions;

	public CreditAwardDto( CreditUsage creditUsage ) {
		this.usageCreditId = creditUsage.usageCreditId;
		// Project fields are filled only when Configs.isSmsProduct() is true; otherwise
		// creditUsage.project is not read.
		if ( Configs.isSmsProduct() ) {
			this.projectId = creditUsage.project.appId.toString();
			this.projectName = creditUsage.project.appName;
		}
		this.beginAt = creditUsage.beginAt;
		this.expiryAt = creditUsage.expiryAt;
		this.creditAwarded = creditUsage.creditAward;
		this.creditRemaining = creditUsage.creditRemain;
		// Usage credits use the fixed unit label and leave adapter null.
		this.unit = "AcmeUnits";
	}

	public CreditAwardDto( CreditConsumption creditConsump ) {
		this.consumptionCreditId = creditConsump.consumpCreditId;
		if ( Configs.isSmsProduct() ) {
			this.projectId = creditConsump.project.appId.toString();
			this.projectName = creditConsump.project.appName;
		}
		// Consumption credits name their adapter and take the unit from its component type, so
		// creditConsump.adapter must be set.
		this.adapter = creditConsump.adapter.adapterName;
		this.beginAt = creditConsump.beginAt;
		this.expiryAt = creditConsump.expiryAt;
		this.creditAwarded = creditConsump.creditAward;
		this.creditRemaining = creditConsump.creditRemain;
		this.unit = creditConsump.adapter.componentType.unit.toString();
	}

	public void setCreditDepletions( List<CreditDepletionDto> dtoCreditDepletions ) {
		this.creditDepletions = dtoCreditDepletions;
	}
}
