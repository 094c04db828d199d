/*
 * Per-application usage total for a billing cycle, with no adapter or consumption figures. Three
 * plus overloads add usage value and credit from an incremental record, a cumulative record or
 * another summary. Each one then recomputes the balance, so a total can be built from any of those
 * levels.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class UsageSummary implements Serializable
{
	private static final long serialVersionUID = -39539927753667482L;

	public long summaryId = 0L;
	public BillingCycle billingCycle;
	public Application application;
	public double usageValue;
	public double usageCredit;
	public double usageBalance;

	@SuppressWarnings("unused")
	private UsageSummary()
	{
	}

	public UsageSummary(BillingCycle billingCycle,
						Application application,
						double usageValue,
						double usageCredit)
	{
		this.billingCycle = billingCycle;
		this.application = application;
		this.usageValue = usageValue;
		this.usageCredit = usageCredit;
		this.usageBalance = (this.usageValue - this.usageCredit);
	}

	/**
	 * Empty summary with value, credit and balance all zero, ready to be grown with plus.
	 */
	public UsageSummary(BillingCycle billingCycle, Application application)
	{
		this(billingCycle, application, 0.0, 0.0);
	}

	/**
	 * Only the usage figures are summed; the incremental record's consumption figures are ignored.
	 */
	public void plus(UsageIncremental usageIncr)
	{
		this.usageValue += usageIncr.usageValue;
		this.usageCredit += usageIncr.usageCredit;
		this.usageBalance = (this.usageValue - this.usageCredit);
	}

	public void plus(UsageCumulative usageCumul)
	{
		this.usageValue += usageCumul.usageValue;
		this.usageCredit += usageCumul.usageCredit;
		this.usageBalance = (this.usageValue - this.usageCredit);
	}

	/**
	 * Passing this same summary doubles it, because each field is read and written on one object;
	 * value 10 and credit 2 become 20 and 4, balance 16.
	 */
	public void plus(UsageSummary usageSum)
	{
		this.usageValue += usageSum.usageValue;
		this.usageCredit += usageSum.usageCredit;
		this.usageBalance = (this.usageValue - this.usageCredit);
	}

	@Override
	public String toString()
	{
		return "{ summaryId: " + this.summaryId +
			   ", billingId: " + this.billingCycle.billingId +
			   ", application: " + this.application.appName +
			   ", usageValue: " + this.usageValue +
			   ", usageCredit: " + this.usageCredit +
			   ", usageBalance: " + this.usageBalance +
			   " }";
	}
}
