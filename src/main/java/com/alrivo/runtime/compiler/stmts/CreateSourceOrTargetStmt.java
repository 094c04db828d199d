package com.alrivo.runtime.compiler.stmts;

import com.alrivo.runtime.components.EntityType;

/**
 * The CREATE statement of a source or a target, which source-side filtering receives.
 */
public abstract class CreateSourceOrTargetStmt extends CreateStmt {

	public CreateSourceOrTargetStmt(EntityType what, String name, Boolean doReplace) {
		super(what, name, doReplace);
	}
}
