/*
 * Manager implementation with no logic of its own: receive passes the compiler and statement to
 * the given handler and returns its result unchanged.
 */
package com.alrivo.sourcefiltering;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.CreateSourceOrTargetStmt;

public class SourceSideFilteringManager 
		  implements Manager
{
	@Override
	public Object receive(Handler handler, Compiler compiler,
						   CreateSourceOrTargetStmt createSourceWithImplicitCQStmt) 
				   throws MetaDataRepositoryException 
	{
		// Exceptions from the handler, including MetaDataRepositoryException, propagate to the
		// caller.
		return handler.handle(compiler, createSourceWithImplicitCQStmt);
	}
}
