package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.EntityType;

/**
 * DROP of a named object; cascade takes along what an application holds and what uses the object,
 * force drops an application whatever its status.
 */
public class DropStmt extends Stmt {

	public final EntityType type;
	public final String name;
	public final boolean cascade;
	public final boolean force;

	public DropStmt(EntityType type, String name, boolean cascade, boolean force) {
		this.type = type;
		this.name = name;
		this.cascade = cascade;
		this.force = force;
	}

	@Override
	public Object execute(Compiler c) throws MetaDataRepositoryException {
		return c.compileDropStmt(this);
	}

	@Override
	public String toString() {
		// Prints the statement back with CASCADE before FORCE, each only when set; the type prints
		// as its constant name, as in DROP CQ x CASCADE.
		return "DROP " + type + " " + name + (cascade ? " CASCADE" : "") + (force ? " FORCE" : "");
	}
}
