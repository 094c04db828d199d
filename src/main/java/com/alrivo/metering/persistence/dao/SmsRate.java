/*
 * A rate tier holding an id, a name and two unit rates. Its only constructor is private, so code
 * outside the class cannot create one with new.
 */
package com.alrivo.metering.persistence.dao;

import java.io.Serializable;

public class SmsRate implements Serializable
{
	private static final long serialVersionUID = 237490510577030204L;

	public int tierId = 1;
	public String tierName;
	public double unitsPerMigrationMil;
	public double unitsPerReplicationMil;

	@SuppressWarnings("unused")
	private SmsRate()
	{
	}

	@Override
	public String toString()
	{
		return "{ tier: " + tierName +
			   ", unitsPerMigrationMil: " + unitsPerMigrationMil +
			   ", unitsPerReplicationMil: " + unitsPerReplicationMil +
			   " }";
	}
}
