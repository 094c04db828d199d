/*
 * Prepares a load-balance statement and picks the executor for its caller. The caller from the
 * compiler's context is first stored on the statement itself. It then decides between the API
 * executor, which returns a CommandResponse, and the Tungsten executor, which serves Tungsten and
 * UI callers.
 */
package com.taldadex.commands.executor.loadrebalance;

import com.taldadex.commands.executor.CommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceConfigStmt;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceStatusStmt;
import com.alrivo.runtime.compiler.stmts.CreateSetLoadBalancePolicyStmt;
import com.alrivo.runtime.compiler.stmts.Stmt;

public class LoadBalanceCommandManager extends CommandManager{
	public LoadBalanceCommandManager(Stmt stmt, com.alrivo.runtime.compiler.Compiler compiler) {
		
		this.caller = compiler.getContext().getCaller();
		// The caller is recorded on the statement before any executor receives it; a statement of
		// another class is passed on without it.
		if (stmt instanceof CreateLoadBalanceStatusStmt) {
			((CreateLoadBalanceStatusStmt) stmt).setCaller(this.caller);
		} else if (stmt instanceof CreateSetLoadBalancePolicyStmt) {
			((CreateSetLoadBalancePolicyStmt) stmt).setCaller(this.caller);
		} else if (stmt instanceof CreateLoadBalanceConfigStmt) {
			((CreateLoadBalanceConfigStmt) stmt).setCaller(this.caller);
		}

		if (Context.Caller.API == caller) {
			this.commandExecutor = new APILoadBalanceCommandExecutor(stmt, compiler);
		} else if (Context.Caller.TUNGSTEN == caller || Context.Caller.UI == caller) {
			this.commandExecutor = new TungstenLoadBalanceCommandExecutor(stmt, compiler);
		}
	}

	@Override
	public Object execute() throws MetaDataRepositoryException {
		// With a caller other than API, Tungsten or UI no executor exists, so execute returns
		// null.
		if (this.commandExecutor != null) 
			return this.commandExecutor.execute();
		return null;
	}

}
