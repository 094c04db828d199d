/*
 * Serializable set of criteria for querying an Oracle lineage trail. It has the same fields and
 * getters as FileTrailFilter: component name, start and end time, status, limit, sort direction
 * and a UUID, all set by the constructor.
 */
package com.alrivo.runtime.meta.cdc.filters;

import com.alrivo.uuid.UUID;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleLineageTrailFilter implements Serializable
{
	private static final Logger logger = LogManager.getLogger(OracleLineageTrailFilter.class);
	
	private String componentName;
	/**
	 * Start and end times are stored as unparsed strings.
	 */
	private String startTime;
	private String endTime;
	private String status;
	/**
	 * Stored as given; no range check is made here.
	 */
	private int limit;
	private boolean isDescending;
	private UUID uuid;

	public OracleLineageTrailFilter(String componentName, String startTime, String endTime, String status, int limit,
			boolean isDescending, UUID uuid)
	{
		this.componentName = componentName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
		this.limit = limit;
		this.isDescending = isDescending;
		this.uuid = uuid;
	}

	public String getComponentName()
	{
		return componentName;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public String getStatus()
	{
		return status;
	}

	public UUID getUuid()
	{
		return uuid;
	}

	public int getLimit()
	{
		return limit;
	}

	public boolean isDescending()
	{
		return isDescending;
	}

}
