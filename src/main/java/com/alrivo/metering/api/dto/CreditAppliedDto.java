/*
 * Groups the credit utilizations of one billing cycle, optionally tied to a project; the list is
 * attached afterwards through setCreditUtilizations.
 */
package com.alrivo.metering.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.persistence.dao.Application;
import com.alrivo.metering.persistence.dao.BillingCycle;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreditAppliedDto {
	public Long billingId;
	public String cycleLabel;
	public String projectId;
	public String projectName;
	public List<CreditUtilizationDto> creditUtilizations;

	/**
	 * project is only read for the SMS product
	 */
	public CreditAppliedDto( BillingCycle billingCycle, Application project ) {
		this.billingId = billingCycle.billingId;
		this.cycleLabel = billingCycle.label;
		// Callers outside that mode may pass null for project; the project fields then stay null
		// and drop out of the JSON.
		if ( Configs.isSmsProduct() ) {
			this.projectId = project.appId.toString();
			this.projectName = project.appName;
		}
	}

	public void setCreditUtilizations( List<CreditUtilizationDto> dtoCreditUtils ) {
		this.creditUtilizations = dtoCreditUtils;
	}
}
