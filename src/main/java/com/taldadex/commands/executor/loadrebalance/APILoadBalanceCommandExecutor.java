/*
 * Runs one of three load-balance statements for API callers and wraps the outcome in a
 * CommandResponse. The statement's concrete class decides which compiler method runs and which
 * command name is recorded, and the compiler's result becomes the output. Any exception is turned
 * into a code-500 response with a fixed failure message, so API callers receive a response object
 * rather than an exception.
 */
package com.taldadex.commands.executor.loadrebalance;

import com.taldadex.commands.CommandResponse;
import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceConfigStmt;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceStatusStmt;
import com.alrivo.runtime.compiler.stmts.CreateSetLoadBalancePolicyStmt;
import com.alrivo.runtime.compiler.stmts.Stmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

public class APILoadBalanceCommandExecutor implements CommandExecutor {
	private final Stmt stmt;

	private final com.alrivo.runtime.compiler.Compiler compiler;

	private final Logger logger = LogManager.getLogger(APILoadBalanceCommandExecutor.class);

	public APILoadBalanceCommandExecutor(Stmt stmt, com.alrivo.runtime.compiler.Compiler compiler) {
		this.stmt = stmt;
		this.compiler = compiler;
	}

	@Override
	public Object execute() throws MetaDataRepositoryException {
		Object result = null;
		CommandResponse commandResponse = new CommandResponse();
		try {

			// A statement of any other class matches no branch, which leaves the command unset and
			// the output null while still returning code 200.
			if (this.stmt instanceof CreateSetLoadBalancePolicyStmt) {
				commandResponse.setCommand("loadbalanceSetPolicy");
				result = compiler.compileSetLoadBalancePolicyStmt((CreateSetLoadBalancePolicyStmt) this.stmt);
			} else if (this.stmt instanceof CreateLoadBalanceStatusStmt) {
				commandResponse.setCommand("loadbalanceStatus");
				result = compiler.compileLoadBalanceStatusStmt((CreateLoadBalanceStatusStmt) this.stmt);
			} else if (this.stmt instanceof CreateLoadBalanceConfigStmt) {
				commandResponse.setCommand("loadbalanceConfiguration");
				result = compiler.compileLoadBalanceConfigStmt((CreateLoadBalanceConfigStmt) this.stmt);
			}
			commandResponse.setOutput(result);
		} catch (JSONException e) {
			// JSON failures are caught before the general handler so they get their own message;
			// the exception's details are not included in the response.
			commandResponse.setResposneCode(500);
			commandResponse
					.setFailureMessage("Failure in getting Auto Load Balancing information as part of JSON object.");
			return commandResponse;

		} catch (Exception e) {
			commandResponse.setResposneCode(500);
			commandResponse.setFailureMessage("Failure in setting/getting Auto Load Balancing information.");
			return commandResponse;
		}
		// Set to 200 explicitly on success, matching the CommandResponse default.
		commandResponse.setResposneCode(200);
		return commandResponse;
	}

}
