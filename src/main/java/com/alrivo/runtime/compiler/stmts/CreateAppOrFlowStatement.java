package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;

/**
 * CREATE APPLICATION or CREATE FLOW (within an application): the objects created until its END
 * statement are added to it.
 */
public class CreateAppOrFlowStatement extends CreateStmt {

	public final RecoveryDescription recov;

	public CreateAppOrFlowStatement(EntityType what, String name, Boolean doReplace, RecoveryDescription recov) {
		super(what, name, doReplace);
		this.recov = recov;
	}

	/**
	 * Each statement class calls its own compiler method, and the result is whatever that method
	 * returns.
	 */
	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
		return c.compileCreateAppOrFlowStatement(this);
	}
}
