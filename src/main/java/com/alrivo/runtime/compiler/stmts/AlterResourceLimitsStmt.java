/*
 * Carries resource-limit changes: properties to set, names to disable, and enable-all and
 * disable-all flags. execute passes it to the compiler's compileAlterResourceLimitsStmt.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Property;

import java.util.List;

public class AlterResourceLimitsStmt extends Stmt
{
	public List<Property> props;
	public List<String> disableList;
	public boolean enableAll;
	public boolean disableAll;
	
	/**
	 * Both flags are stored independently, so nothing here stops enableAll and disableAll from
	 * both being true.
	 */
	public AlterResourceLimitsStmt(List<Property> props, List<String> disableList, boolean enableAll, boolean disableAll)
	{
		this.props = props;
		this.disableList = disableList;
		this.enableAll = enableAll;
		this.disableAll = disableAll;
	}
	
	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException
	{
		return c.compileAlterResourceLimitsStmt(this);
	}
}
