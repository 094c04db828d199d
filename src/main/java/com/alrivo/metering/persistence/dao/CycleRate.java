/*
 * Persistable pairing of one metering cycle's id with a rates string; the public constructor
 * copies only the id, so the record holds no reference to the cycle.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class CycleRate implements Serializable
{
	private static final long serialVersionUID = 489691980905065609L;

	public long meteringId;
	public String rates;

	@SuppressWarnings("unused")
	private CycleRate()
	{
	}

	public CycleRate(MeteringCycle meteringCycle, String rates)
	{
		this.meteringId = meteringCycle.meteringId;
		this.rates = rates;
	}

	@Override
	public String toString()
	{
		return "{ meteringId: " + meteringId +
			   ", rates: " + rates +
			   " }";
	}
}
