/*
 * Names a deployment group together with its list of members and optional limits on minimum
 * servers and maximum apps. execute passes the object to the compiler's
 * compileCreateDeploymentGroupStmt.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;

import java.util.List;

public class CreateDeploymentGroupStmt extends CreateStmt 
{
	public final List<String> deploymentGroup;
	public final Long minServers;
	public final Long maxApps;

	public CreateDeploymentGroupStmt(String groupname, List<String> deploymentGroup, Long minServers, Long maxApps) 
	{
		// The strict flag is always false for this statement.
		super(EntityType.DG, groupname, false);
		this.deploymentGroup = deploymentGroup;
		this.minServers = minServers;
		this.maxApps = maxApps;
	}
	
	@Override
	public String toString() {
		// Adds the member list in parentheses to the base text from stmtToString; the limits are
		// left out.
		return stmtToString() + " (" + deploymentGroup + ")";
	}

	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException
	{
		return c.compileCreateDeploymentGroupStmt(this);
	}
	
}
