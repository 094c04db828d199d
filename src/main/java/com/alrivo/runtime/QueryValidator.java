/*
 * Keeps one Context per AuthToken and runs statements against it, either parsed from command text
 * or built from API arguments. context() creates and stores a token's Context on first use, so
 * every later call for that token shares its namespace, passphrase and other state. compileText
 * returns raw statement outputs, while compileAndExecuteCommand turns each statement's outcome
 * into a JSON CommandResponse inside an APIExecutionResult. Checked exceptions other than
 * MetaDataRepositoryException are wrapped in one. setUpdateMode decides whether a failing
 * statement ends a command run.
 */
package com.alrivo.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.json.JSONObject;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.DropStmt;
import com.alrivo.runtime.compiler.stmts.ActionStmt;
import com.alrivo.runtime.compiler.stmts.CreateNamespaceStatement;
import com.alrivo.runtime.compiler.stmts.CreatePropertyVariableStmt;
import com.alrivo.runtime.compiler.stmts.Stmt;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;
import com.taldadex.commands.CommandResponse;
import com.taldadex.commands.executor.result.APIExecutionResult;

/**
 * Runs command text and single statements for a caller identified by its token, each caller with
 * its own context.
 */
public class QueryValidator {

	private static final Logger logger = LogManager.getLogger(QueryValidator.class);

	/**
	 * Keyed by token, so each caller's statements see only their own Context. Entries stay until
	 * removeContext is called.
	 */
	private final Map<AuthToken, Context> contexts = new ConcurrentHashMap<AuthToken, Context>();
	/**
	 * When true, a failing statement in compileAndExecuteCommand gets its failure response, and
	 * the run goes on to the next statement.
	 */
	private boolean updateMode;

	public QueryValidator(BaseServer server) {
	}

	public void addContext(AuthToken token, Context context) {
		contexts.put(token, context);
	}

	public void createNewContext(AuthToken token) {
		contexts.put(token, new Context(token));
	}

	public Context getContext(AuthToken token) {
		return contexts.get(token);
	}

	public void removeContext(AuthToken token) {
		contexts.remove(token);
	}

	public void setUpdateMode(boolean updateMode) {
		this.updateMode = updateMode;
	}

	/**
	 * Unlike getContext, this never returns null. A new token gets a fresh Context, which is
	 * stored so that later calls reuse it.
	 */
	private Context context(AuthToken token) {
		Context context = contexts.get(token);
		if (context == null) {
			context = new Context(token);
			contexts.put(token, context);
		}
		return context;
	}

	/**
	 * Runs each statement of the text in order, through the callback when one is given.
	 */
	public List<Object> compileText(AuthToken token, String text, Compiler.ExecutionCallback callback)
			throws MetaDataRepositoryException {
		List<Object> results = new ArrayList<Object>();
		try {
			// The lambda gets each statement with the compiler. When a callback is given, the
			// callback runs the statement and results stays empty.
			Compiler.compile(text, context(token), (stmt, compiler) -> {
				if (callback != null) {
					callback.execute(stmt, compiler);
				} else {
					results.add(compiler.compileStmt(stmt));
				}
			});
		} catch (MetaDataRepositoryException | RuntimeException e) {
			// Unchecked exceptions and repository errors pass through unchanged. Any other checked
			// exception is wrapped, so callers only handle MetaDataRepositoryException.
			throw e;
		} catch (Exception e) {
			throw new MetaDataRepositoryException(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Runs the statements of the text and gives one response per statement; a failing statement
	 * gives a failure response and, outside update mode, ends the run.
	 */
	public APIExecutionResult compileAndExecuteCommand(AuthToken token, String text, String passphrase)
			throws Exception {
		APIExecutionResult result = new APIExecutionResult();
		Context context = context(token);
		// The passphrase stays on the shared Context after this call, so later statements for the
		// same token also see it.
		context.setPassPhrase(passphrase);
		// Holds exceptions that the per-statement handler has already reported and rethrown. The
		// outer catch uses it to avoid adding a second response for the same error.
		List<Exception> failed = new ArrayList<Exception>();
		try {
			Compiler.compile(text, context, (stmt, compiler) -> {
				CommandResponse response = new CommandResponse();
				try {
					// Set before compiling, so a failure response still names the statement. The
					// redacted text is used so the response does not echo the original source
					// text.
					response.setCommand(stmt.getRedactedSourceText());
					Object output = compiler.compileStmt(stmt);
					if (output instanceof CommandResponse) {
						// A statement that builds its own CommandResponse replaces the one made
						// here, and keeps its own response code.
						response = built(result, (CommandResponse) output, stmt.getRedactedSourceText());
					} else {
						response.setExecutionStatus("Success");
						response.setOutput(output == null ? null : output.toString());
						response.setResposneCode(200);
					}
				} catch (com.alrivo.exception.SecurityException e) {
					failure(response, e, 403);
					// Outside update mode, rethrowing ends Compiler.compile, so no later statement
					// runs. For example, if statement 2 of 3 fails, there are responses for 1 and
					// 2 and a result code of 400. In update mode all 3 get responses and the
					// result code is left unset.
					if (!updateMode) {
						failed.add(e);
						throw e;
					}
				} catch (Exception e) {
					failure(response, e, 400);
					if (!updateMode) {
						failed.add(e);
						throw e;
					}
				} finally {
					// Runs on success and on failure, before any rethrow, so each statement that
					// was attempted adds exactly one response.
					result.addCommandResponse(response.getJSONResponse());
				}
			});
		} catch (Exception e) {
			// An exception that no statement handler reported, such as one thrown by
			// Compiler.compile itself, gets one response naming the whole text.
			if (!failed.contains(e)) {
				CommandResponse response = new CommandResponse();
				response.setCommand(text);
				failure(response, e, 400);
				result.addCommandResponse(response.getJSONResponse());
			}
			// The overall code is 400 even when a statement failed with 403; that statement's own
			// response keeps 403.
			result.setResponseCode(400);
		}
		return result;
	}

	/**
	 * The response that a statement built for API callers: its code gives the status, and its
	 * attachment with the headers goes to the result.
	 */
	private static CommandResponse built(APIExecutionResult result, CommandResponse response, String command) {
		response.setCommand(command);
		// Codes below 400 count as success. For example, 201 gives Success and 404 gives Failure.
		response.setExecutionStatus(response.getResponseCode() < 400 ? "Success" : "Failure");
		// Headers are copied only together with an attachment. A later statement with an
		// attachment overwrites an earlier one on the same result.
		if (response.getAttachment() != null) {
			result.setAttachment(response.getAttachment());
			result.setHeaderProperties(response.getHeaders());
		}
		return response;
	}

	private static void failure(CommandResponse response, Exception e, int code) throws JSONException {
		// Logs only the message, not the stack trace.
		logger.warn("Statement failed: " + e.getMessage());
		response.setExecutionStatus("Failure");
		response.setFailureMessage(e.getMessage());
		response.setResposneCode(code);
	}

	private Object action(AuthToken token, Stmt stmt) throws MetaDataRepositoryException {
		try {
			return Compiler.compileStatement(stmt, context(token));
		} catch (MetaDataRepositoryException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new MetaDataRepositoryException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public Object CreateDeployFlowStatement(AuthToken token, String type, HashMap<String, String> deploymentData,
			List<Map<String, String>> subflows) throws MetaDataRepositoryException {
		// Copies the map, so adding subflows does not change the caller's deploymentData. The
		// "flow" entry names the flow to deploy.
		Map<String, Object> params = new HashMap<String, Object>(deploymentData);
		if (subflows != null) {
			params.put("subflows", subflows);
		}
		// An unknown type makes EntityType.valueOf throw IllegalArgumentException, which action
		// passes through as a RuntimeException.
		return action(token, new ActionStmt(ActionType.DEPLOY, deploymentData.get("flow"),
				EntityType.valueOf(type.toUpperCase()), params));
	}

	public Object CreateStartFlowStatement(AuthToken token, String name, String type)
			throws MetaDataRepositoryException {
		return action(token, new ActionStmt(ActionType.START, name, EntityType.valueOf(type.toUpperCase())));
	}

	public Object CreateStopFlowStatement(AuthToken token, String name, String type)
			throws MetaDataRepositoryException {
		return action(token, new ActionStmt(ActionType.STOP, name, EntityType.valueOf(type.toUpperCase())));
	}

	public Object CreateUndeployFlowStatement(AuthToken token, String name, String type)
			throws MetaDataRepositoryException {
		return action(token, new ActionStmt(ActionType.UNDEPLOY, name, EntityType.valueOf(type.toUpperCase())));
	}

	public Object CreateNameSpaceStatement(AuthToken token, String name, boolean doReplace)
			throws MetaDataRepositoryException {
		try {
			return Compiler.compileStatement(new CreateNamespaceStatement(name, doReplace), context(token));
		} catch (MetaDataRepositoryException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new MetaDataRepositoryException(e.getMessage(), e);
		}
	}

	public Object CreatePropertyVariable(AuthToken token, String name, boolean doReplace, Object value)
			throws MetaDataRepositoryException {
		return action(token, new CreatePropertyVariableStmt(name, value, doReplace));
	}

	/**
	 * Stores the dashboard that the JSON defines in the namespace, under its "name" unless another
	 * name is given; with replace, a dashboard of that name is replaced.
	 */
	public UUID importDashboard(AuthToken token, String namespace, boolean doReplace, String dashboardName, String json)
			throws Exception {
		Context context = context(token);
		// The namespace is looked up as an object in the global namespace. A missing one stops the
		// import before the JSON is read.
		MetaInfo.Namespace ns = (MetaInfo.Namespace) context.getMetaObject(EntityType.NAMESPACE,
				MetaInfo.GLOBAL_NAMESPACE_NAME, namespace);
		if (ns == null) {
			throw new MetaDataRepositoryException("Namespace " + namespace + " does not exist");
		}
		// A null or empty dashboardName falls back to the JSON's "name". org.json's getString
		// throws JSONException when that key is absent.
		String name = dashboardName == null || dashboardName.isEmpty() ? new JSONObject(json).getString("name") : dashboardName;
		MetaInfo.Dashboard dashboard = new MetaInfo.Dashboard();
		dashboard.construct(name, ns, json);
		// Looked up under the final name, so a name given by the caller can clash with a dashboard
		// other than the one named in the JSON.
		MetaInfo.MetaObject existing = context.getMetaObject(EntityType.DASHBOARD, namespace, name);
		if (existing != null) {
			if (!doReplace) {
				throw new MetaDataRepositoryException("DASHBOARD " + existing.getFullName() + " already exists");
			}
			// Keeping the existing UUID and reverse dependencies means the replacement keeps its
			// identity, and the objects that referred to the old dashboard still point to it.
			dashboard.uuid = existing.getUuid();
			dashboard.reverseIndexObjectDependencies = existing.getReverseIndexObjectDependencies();
		}
		context.put(dashboard);
		return dashboard.getUuid();
	}

	public void CreateUseSchemaStmt(AuthToken token, String namespace) throws MetaDataRepositoryException {
		// Later statements for this token resolve names in this namespace, because the Context is
		// shared.
		context(token).useNamespace(namespace);
	}

	/**
	 * Drops the object of the type, given by its name such as "APPLICATION", in the token's context.
	 */
	public Object DropStatement(AuthToken token, String type, String name, boolean cascade, boolean force)
			throws MetaDataRepositoryException {
		EntityType entityType;
		try {
			// Locale.ROOT keeps the upper-casing the same whatever the default locale is, for
			// example under Turkish rules for "i". An unknown name becomes a repository error
			// here, unlike the flow action methods.
			entityType = EntityType.valueOf(type.toUpperCase(java.util.Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new MetaDataRepositoryException("Cannot drop an object of unknown type " + type);
		}
		return Compiler.compileDropStatement(new DropStmt(entityType, name, cascade, force), context(token));
	}
}
