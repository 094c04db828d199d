/*
 * Names an exception store and its new time-to-live and passes itself to the compiler's
 * AlterExceptionstoreStmt method when executed.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;

public class AlterExceptionstoreStmt extends Stmt {

	public AlterExceptionstoreStmt(String exceptionStoreName, Object timeToLive) {
		super();
		this.exceptionstoreName = exceptionStoreName;
		// The value is cast to String, so a non-String argument throws ClassCastException; null
		// passes through unchanged.
		this.timeToLive = (String) timeToLive;
	}

	public final String exceptionstoreName;
	public final String timeToLive;
	
	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
		return c.AlterExceptionstoreStmt(this);
	}

}
