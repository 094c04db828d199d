/*
 * Records which licence feature to switch and whether to enable or disable it. execute passes it
 * to the compiler's AlterLicenseStmt, and both fields are public and mutable.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;

import java.io.UnsupportedEncodingException;

public class AlterLicenseStmt extends Stmt
{

	public boolean enableOrDisable;
	public String featureName;

	public AlterLicenseStmt(String featureName, boolean isEnable)
	{
		this.enableOrDisable = isEnable;
		this.featureName = featureName;
	}
	
	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException,
			UnsupportedEncodingException {
		return c.AlterLicenseStmt(this);
	}

}
