/*
 * Running billing-cycle total of consumption and usage for one application and adapter pair. It is
 * seeded from a first incremental record and grown by adding later ones. Each balance is kept as
 * value minus credit and recomputed after every change.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class UsageCumulative implements Serializable
{
	private static final long serialVersionUID = 2726327984134733458L;

	public long usageSumId = 0L;
	public BillingCycle billingCycle;
	public Application application;
	public Adapter adapter;
	public double consumpValue;
	public double consumpCredit;
	public double consumpBalance;
	public double usageValue;
	public double usageCredit;
	public double usageBalance;

	@SuppressWarnings("unused")
	private UsageCumulative()
	{
	}

	/**
	 * Reads the billing cycle through the incremental record's metering cycle, so that cycle must
	 * not be null; unlike plus, the seed copies consumption figures whatever the adapter type.
	 */
	public UsageCumulative(UsageIncremental usageIncr)
	{
		this.billingCycle = usageIncr.meteringCycle.billingCycle;
		this.application = usageIncr.application;
		this.adapter = usageIncr.adapter;
		this.consumpValue = usageIncr.consumpValue;
		this.consumpCredit = usageIncr.consumpCredit;
		this.consumpBalance = (this.consumpValue - this.consumpCredit);
		this.usageValue = usageIncr.usageValue;
		this.usageCredit = usageIncr.usageCredit;
		this.usageBalance = (this.usageValue - this.usageCredit);
	}

	public void plus(UsageIncremental usageIncr)
	{
		// Consumption is added only when the adapter's component type reports consumption, while
		// usage is always added; for example usage 10 with credit 2 plus an increment of 5 and 1
		// gives 15 and 3, balance 12.
		if (this.adapter.componentType.type.hasConsumption())
		{
			this.consumpValue += usageIncr.consumpValue;
			this.consumpCredit += usageIncr.consumpCredit;
			this.consumpBalance = (this.consumpValue - this.consumpCredit);
		}

		this.usageValue += usageIncr.usageValue;
		this.usageCredit += usageIncr.usageCredit;
		this.usageBalance = (this.usageValue - this.usageCredit);
	}

	@Override
	public String toString()
	{
		return "{ usageSumId: " + this.usageSumId +
			   ", billingId: " + this.billingCycle.billingId +
			   ", application: " + this.application.appName +
			   ", adapter: " + this.adapter.adapterName +
			   ", consumpValue: " + this.consumpValue +
			   ", consumpCredit: " + this.consumpCredit +
			   ", consumpBalance: " + this.consumpBalance +
			   ", consumpUnit: " + this.adapter.componentType.unit.scaledUnit() +
			   ", usageValue: " + this.usageValue +
			   ", usageCredit: " + this.usageCredit +
			   ", usageBalance: " + this.usageBalance +
			   ", usageUnit: " + "TaldadexUnits" +
			   " }";
	}
}
