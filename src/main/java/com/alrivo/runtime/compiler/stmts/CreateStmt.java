/*
 * Base of CREATE statements, holding the entity kind, the name and the OR REPLACE flag.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.runtime.components.EntityType;

public abstract class CreateStmt extends Stmt {

	public final EntityType what;
	public final String name;
	public final Boolean doReplace;

	public CreateStmt(EntityType what, String name, Boolean doReplace) {
		this.what = what;
		this.name = name;
		this.doReplace = doReplace;
	}

	public String stmtToString() {
		// A null doReplace counts as false here.
		return "CREATE " + (Boolean.TRUE.equals(doReplace) ? "OR REPLACE " : "") + what + " " + name;
	}
}
