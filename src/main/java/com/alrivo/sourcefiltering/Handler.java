/*
 * Callback with one method that a Manager invokes with the compiler and a create source or target
 * statement.
 */
package com.alrivo.sourcefiltering;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.CreateSourceOrTargetStmt;

interface Handler
{
	Object handle(Compiler compiler, CreateSourceOrTargetStmt createSourceWithImplicitCQStmt) 
			throws MetaDataRepositoryException;
}
