/*
 * Accepts a Handler with the compiler and statement and returns an Object;
 * SourceSideFilteringManager implements it by delegating to that handler.
 */
package com.alrivo.sourcefiltering;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.CreateSourceOrTargetStmt;

interface Manager
{
	Object receive(Handler handler, Compiler compiler, 
			CreateSourceOrTargetStmt createSourceWithImplicitCQStmt) 
					throws MetaDataRepositoryException;

}
