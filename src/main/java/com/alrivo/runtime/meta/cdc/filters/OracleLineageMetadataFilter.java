/*
 * Serializable holder of lineage lookup criteria: a parent component's name and UUID plus a
 * distribution id, set once by the constructor and read through getters.
 */
package com.alrivo.runtime.meta.cdc.filters;

import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class OracleLineageMetadataFilter implements Serializable
{
	private String parentComponent;
	private UUID parentComponentUUID;
	private String distributionID;

	public OracleLineageMetadataFilter(String parentComponent, UUID parentComponentUUID, String distributionId)
	{
		this.parentComponent = parentComponent;
		this.parentComponentUUID = parentComponentUUID;
		this.distributionID = distributionId;
	}

	public String getParentComponent()
	{
		return parentComponent;
	}

	public UUID getParentComponentUUID()
	{
		return parentComponentUUID;
	}

	public String getDistributionID()
	{
		return distributionID;
	}

}
