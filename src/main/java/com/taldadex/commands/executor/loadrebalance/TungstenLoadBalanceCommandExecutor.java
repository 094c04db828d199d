/*
 * Runs one of three load-balance statements for Tungsten and UI callers, calling the compiler
 * method that matches the statement's class and discarding its result. Whenever it does not throw,
 * execute returns null. JSON failures are only logged. Runtime exceptions propagate, and a wrapped
 * IllegalArgumentException message is unwrapped first.
 */
package com.taldadex.commands.executor.loadrebalance;

import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceConfigStmt;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceStatusStmt;
import com.alrivo.runtime.compiler.stmts.CreateSetLoadBalancePolicyStmt;
import com.alrivo.runtime.compiler.stmts.Stmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

public class TungstenLoadBalanceCommandExecutor implements CommandExecutor {

	private final Stmt stmt;

	private final com.alrivo.runtime.compiler.Compiler compiler;

	private final Logger logger = LogManager.getLogger(TungstenLoadBalanceCommandExecutor.class);

	public TungstenLoadBalanceCommandExecutor(Stmt stmt, com.alrivo.runtime.compiler.Compiler compiler) {
		this.stmt = stmt;
		this.compiler = compiler;
	}

	@Override
	public Object execute() throws MetaDataRepositoryException {
		try {
			if (this.stmt instanceof CreateSetLoadBalancePolicyStmt) {
				compiler.compileSetLoadBalancePolicyStmt((CreateSetLoadBalancePolicyStmt) this.stmt);
			} else if (this.stmt instanceof CreateLoadBalanceStatusStmt) {
				compiler.compileLoadBalanceStatusStmt((CreateLoadBalanceStatusStmt) this.stmt);
			} else if (this.stmt instanceof CreateLoadBalanceConfigStmt) {
				compiler.compileLoadBalanceConfigStmt((CreateLoadBalanceConfigStmt) this.stmt);
			}
		} catch (JSONException e) {
			// A JSON failure is only logged, so the caller still receives null as if the statement
			// had succeeded.
			this.logger.error("Failure in getting Auto Load Balancing information as part of JSON object. {}", e);
		} catch (RuntimeException e) {
			String message = e.getMessage();
			// A runtime exception whose message starts with this prefix is rethrown as an
			// IllegalArgumentException carrying only the text after it; for example, a message
			// ending in "IllegalArgumentException: bad policy" becomes "bad policy". Every other
			// runtime exception is rethrown unchanged.
			String prefix = "java.util.concurrent.ExecutionException: java.lang.IllegalArgumentException: ";
			if (message != null && message.startsWith(prefix)) {
				throw new IllegalArgumentException(message.substring(prefix.length()));
			}
			throw e;
		}
		return null;
	}

}
