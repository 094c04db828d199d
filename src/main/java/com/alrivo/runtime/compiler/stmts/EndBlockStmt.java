package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;

/**
 * END APPLICATION or END FLOW: closes the application or flow that CREATE opened.
 */
public class EndBlockStmt extends Stmt {

	/**
	 * The kind and name of the block being closed, as written after END; the compiler does the
	 * closing.
	 */
	public final EntityType what;
	public final String name;

	public EndBlockStmt(EntityType what, String name) {
		this.what = what;
		this.name = name;
	}

	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
		return c.compileEndBlockStmt(this);
	}
}
