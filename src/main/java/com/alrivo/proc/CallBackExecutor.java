/*
 * Compiles one statement through the supplied compiler and stores the result, cast to UUID, in a
 * field for the caller to read.
 */
package com.alrivo.proc;

import com.alrivo.runtime.compiler.stmts.Stmt;
import com.alrivo.uuid.UUID;

class CallBackExecutor implements com.alrivo.runtime.compiler.Compiler.ExecutionCallback{
	UUID uuid;

	public void execute(Stmt stmt, com.alrivo.runtime.compiler.Compiler compiler) throws Exception{
		uuid = (UUID)compiler.compileStmt(stmt);
	}
}
