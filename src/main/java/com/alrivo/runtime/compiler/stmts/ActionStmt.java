/*
 * Describes one parsed action of kind what against the entity called name of the given type.
 * execute passes the object to the compiler's compileActionStmt, which does the actual work. Each
 * constructor sets at most one of params and recov and leaves the other null, so the compiler must
 * check for null before reading either.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.components.EntityType;

import java.util.Map;

public class ActionStmt extends Stmt
{
	public final ActionType what;
	public final String name;
	public final EntityType type;
	/**
	 * Set only by the recovery constructor; it is null when the statement carries params or
	 * nothing extra.
	 */
	public final RecoveryDescription recov;
	public final Map<String, Object> params; 
	
	public ActionStmt(ActionType what, String name, EntityType type, Map<String, Object> params)
	{
		this.what = what;
		this.name = name;
		this.type = type;
		this.recov = null;
		this.params = params;
	}
	
	public ActionStmt(ActionType what, String name, EntityType type)
	{
		this.what = what;
		this.name = name;
		this.type = type;
		this.recov = null;
		this.params = null;
	}

	public ActionStmt(ActionType what, String name, EntityType type, RecoveryDescription recov)
	{
		this.what = what;
		this.name = name;
		this.type = type;
		this.recov = recov;
		this.params = null;
	}

	@Override
	public String toString()
	{
		// Joins the action, the entity type and the name with single spaces; params and recov do
		// not appear in the text.
		return what + " " + type + " " + name;		
	}
	
	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException
	{
		return c.compileActionStmt(this);
	}
	
}
