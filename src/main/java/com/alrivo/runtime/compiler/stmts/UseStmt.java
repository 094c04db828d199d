package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

/**
 * USE of a namespace: unqualified names in the statements after it belong to that namespace.
 */
public class UseStmt extends Stmt {

	public final String namespace;

	public UseStmt(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public Object execute(Compiler c) throws MetaDataRepositoryException {
		return c.compileUseStmt(this);
	}

	@Override
	public String toString() {
		// Prints the statement back in source form, USE and the namespace as given.
		return "USE " + namespace;
	}
}
