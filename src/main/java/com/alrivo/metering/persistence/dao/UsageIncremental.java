/*
 * One metering cycle's consumption and usage figures for an application and adapter, each with a
 * credit subtracted into a balance. The constructors and both setters set a value and its credit
 * together and then recompute the matching balance, so each balance equals value minus credit
 * after any of them. UsageCumulative and UsageSummary add these records into their totals.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class UsageIncremental implements Serializable
{
	private static final long serialVersionUID = -5882769902183544144L;

	public long usageIncId = 0L;
	public MeteringCycle meteringCycle;
	public Application application;
	public Adapter adapter;
	public double consumpValue;
	public double consumpCredit;
	public double consumpBalance;
	public double usageValue;
	public double usageCredit;
	public double usageBalance;

	@SuppressWarnings("unused")
	private UsageIncremental()
	{
	}

	public UsageIncremental(MeteringCycle meteringCycle,
							Application application,
							Adapter adapter,
							double consumpValue,
							double consumpCredit,
							double usageValue,
							double usageCredit)
	{
		this.meteringCycle = meteringCycle;
		this.application = application;
		this.adapter = adapter;
		this.consumpValue = consumpValue;
		this.consumpCredit = consumpCredit;
		this.consumpBalance = (this.consumpValue - this.consumpCredit);
		this.usageValue = usageValue;
		this.usageCredit = usageCredit;
		this.usageBalance = (this.usageValue - this.usageCredit);
	}

	/**
	 * Starts with all four figures at zero, so both balances are 0 until a setter fills them in.
	 */
	public UsageIncremental(MeteringCycle meteringCycle,
			 				Application application,
			 				Adapter adapter)
	{
		this(meteringCycle, application, adapter, 0.0, 0.0, 0.0, 0.0);
	}

	/**
	 * Leaves the usage figures untouched; for example consumption 8 with credit 3 gives
	 * consumpBalance 5.
	 */
	public void setConsumptionAndCredit(double consumption, double credit)
	{
		this.consumpValue = consumption;
		this.consumpCredit = credit;
		this.consumpBalance = (this.consumpValue - this.consumpCredit);
	}

	/**
	 * Nothing clamps the result, so a credit larger than the usage gives a negative balance, such
	 * as usage 2 and credit 5 giving -3.
	 */
	public void setUsageAndCredit(double usage, double credit)
	{
		this.usageValue = usage;
		this.usageCredit = credit;
		this.usageBalance = (this.usageValue - this.usageCredit);
	}

	@Override
	public String toString()
	{
		return "{ usageIncId: " + this.usageIncId +
			   ", meteringId: " + this.meteringCycle.meteringId +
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
