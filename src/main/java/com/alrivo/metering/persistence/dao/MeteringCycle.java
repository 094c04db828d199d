/*
 * One metering period of a billing cycle, with start and end times and a creation time taken from
 * the clock. The cycle counts as closed once generatedAt holds a nonzero time.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class MeteringCycle implements Serializable
{
	private static final long serialVersionUID = 5153123107043923600L;

	/**
	 * Stays 0 unless assigned elsewhere, since neither constructor sets it.
	 */
	public long meteringId = 0;
	public BillingCycle billingCycle;
	public long startTime;
	public long endTime;
	public long createdAt;
	public long generatedAt;

	@SuppressWarnings("unused")
	private MeteringCycle()
	{
	}

	public MeteringCycle(BillingCycle billingCycle, long startTime, long endTime)
	{
		this.billingCycle = billingCycle;
		this.startTime = startTime;
		this.endTime = endTime;
		this.createdAt = System.currentTimeMillis();
		this.generatedAt = 0L;
	}
	
	/**
	 * The public constructor sets generatedAt to 0, so a new cycle reports open until that field
	 * is written.
	 */
	public boolean isClosed()
	{
		return (this.generatedAt != 0L);
	}

	@Override
	public String toString()
	{
		return "{ billingId: " + billingCycle.billingId +
			   ", meteringId: " + meteringId +
			   ", startTime: " + startTime +
			   ", endTime: " + endTime +
			   ", createdAt: " + createdAt +
			   ", generatedAt: " + generatedAt +
			   " }";
	}
}
