/*
 * Answers a mon command for API callers by turning its zero to two tokens into a monitor result,
 * which is mostly JSON built by MonitorCommandsCommon. More than two tokens give a CommandResponse
 * with HTTP 400, and no tokens give the basic status. A single token of "all" gives the detailed
 * status. Any other single token is looked up by name and rendered as an application, server or
 * component block, or as a 404 response if it is not found. Two tokens are each resolved to a
 * server or a component and rendered together as one component block.
 */
package com.taldadex.commands.executor.mon;

import com.taldadex.commands.CommandResponse;
import com.taldadex.commands.executor.CommandExecutor;
import com.taldadex.commands.executor.CommandsCommon;
import com.taldadex.commands.formatter.mon.JSONFormatter;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class APIMonitorCommandExecutor implements CommandExecutor {
	private List<String> params = null;
	private Context context = null;
	private Logger logger = LogManager.getLogger(APIMonitorCommandExecutor.class);

	public APIMonitorCommandExecutor(List<String> params, Context context) {
		super();
		this.params = params;
		this.context = context;
	}

	@Override
	public Object execute() throws MetaDataRepositoryException {
		// Sizes above 2 are rejected before any lookup, so the loop below only ever sees one or
		// two tokens.
		int parametersSize = params.size();
		if (parametersSize > 2) {
			String errorMessage = "Unsupported mon command received. Supported mon commands through Tungsten REST API are \n 1) mon;\n 2) mon all;\n 3) mon <application>\n 4) mon <application> <server>\n 5) mon <server>\n 6) mon <component>";
			CommandResponse commandResponse = new CommandResponse();
			commandResponse.setResposneCode(HttpURLConnection.HTTP_BAD_REQUEST);
			commandResponse.setFailureMessage(errorMessage);
			return commandResponse;
		}

		// With no parameters, render the basic (non-detailed) monitor status
		if (params.isEmpty()) {
			return MonitorCommandsCommon.renderBasicMonitorStatus(false, null, null, context,
					new JSONFormatter(false, false, false), false, "json");
		} else {
			MetaInfo.MetaObject componentObject = null;
			MetaInfo.Server serverMetaObject = null;
			boolean detailedView = false;
			for (int tokenIndex = 0; tokenIndex < parametersSize; tokenIndex++) {
				String token = params.get(tokenIndex);
				// With one token every branch returns, so the loop body runs only once; "all" is
				// matched ignoring case, so "ALL" also selects the detailed view.
				if (params.size() == 1) {
					if (token.equalsIgnoreCase("all")) {
						detailedView = true;
						return MonitorCommandsCommon.renderBasicMonitorStatus(false, null, null, context,
								new JSONFormatter(false, false, false), detailedView, "json");
					}
					MetaInfo.MetaObject metaObject = CommandsCommon.getObjectByName(token, context);
					// A failed lookup becomes an HTTP 404 CommandResponse rather than an
					// exception, so the caller gets a response object instead of JSON.
					if (metaObject == null) {
						String errorMessage = "Specified Server/Application/Component " + token
								+ " is not found. Please check if correct name is specified.";
						CommandResponse commandResponse = new CommandResponse();
						commandResponse.setResposneCode(HttpURLConnection.HTTP_NOT_FOUND);
						commandResponse.setFailureMessage(errorMessage);
						return commandResponse;
					}
					if (metaObject instanceof MetaInfo.Flow) {
						MetaInfo.Flow flowObject = (MetaInfo.Flow) metaObject;
						boolean firstLevelFlow = false;
						// Only flows whose type is EntityType.FLOW count as first level; any other
						// Flow passes false to the formatter.
						if (flowObject.getType() == EntityType.FLOW) {
							firstLevelFlow = true;
						}

						Object appMonitorJSON = MonitorCommandsCommon.addApplicationBlock(flowObject,
								null, true, null, null, new JSONFormatter(true, false, firstLevelFlow), context,
								detailedView);
						// Checkpoint data is attached only when the recovery period is positive; a
						// period of zero or less leaves out the CheckpointInformation key.
						if (flowObject.getRecoveryPeriod() > 0) {
							Object recoveryJSON = MonitorCommandsCommon.renderCheckpointBlock(metaObject, null, null,
									null, new JSONFormatter(false, false, false));
							// A JSONException from put is only logged, so the application JSON is
							// still returned, just without the checkpoint entry.
							try {
								((JSONObject) appMonitorJSON).put("CheckpointInformation", recoveryJSON);
							} catch (JSONException e) {
								logger.error(
										"Failure in adding checkpoint information as part of application JSON object "
												+ e.getMessage());
							}
						}
						return appMonitorJSON;
					} else if (metaObject instanceof MetaInfo.Server) {
						serverMetaObject = (MetaInfo.Server) metaObject;
						// addServersBlock takes a list, so the one server is wrapped in a
						// single-element list.
						List<MetaInfo.Server> serverList = new ArrayList<MetaInfo.Server>();
						serverList.add(serverMetaObject);
						Object serverJSON = MonitorCommandsCommon.addServersBlock(serverList, true, null, null, context,
								new JSONFormatter(true, false, false));
						// As with checkpoints, a failure here is only logged and the server JSON
						// is returned without the ElasticSearch entry.
						try {
							((JSONObject) serverJSON).put("ElasticSearch", MonitorCommandsCommon
									.addElasticsearchBlock(null, true, new JSONFormatter(false, false, false), context));
						} catch (JSONException e) {
							logger.error(
									"Failure in adding ElasticSearch information as part of Server JSON object "
											+ e.getMessage());
						}
						return serverJSON;
					} else {
						// Anything that is neither a flow nor a server is rendered as a component,
						// and detailedView is still false at this point.
						return MonitorCommandsCommon.addComponentBlock(metaObject, null, null,
								null, null, false, new JSONFormatter(false, false, false), detailedView);
					}
				} else {

					// A name that is not found gives null, which is not a Server and so is stored
					// as the component; a later token of the same kind overwrites an earlier one.
					// For example, "mon app1 srv1" sets componentObject to app1 and
					// serverMetaObject to srv1.
					MetaInfo.MetaObject metaObject = CommandsCommon.getObjectByName(token, context);
					if (metaObject instanceof MetaInfo.Server) {
						serverMetaObject = (MetaInfo.Server) metaObject;
					} else {
						componentObject = metaObject;
					}
				}
			}
			// Reached only with two tokens; either object may still be null if no token resolved
			// to that kind.
			return MonitorCommandsCommon.addComponentBlock(componentObject, serverMetaObject, null, null, null, false,
					new JSONFormatter(false, false, false), detailedView);
		}
	}
}
