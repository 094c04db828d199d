/*
 * Exposes a POST endpoint at /tungsten that takes a plain-text list of commands, runs them through
 * a QueryValidator under the caller's auth token, and returns the per-command results as a JSON
 * array in text form. Each request gets its own validator context keyed by the token. The context
 * is created after the feature check and token parsing, then tagged as an API caller. The
 * session's user is added if one is found in the shared Hazelcast token map. Errors come back in
 * the same JSON array shape with status 400, 401 or 500.
 */
package com.alrivo.rest.apiv2.tungsten;

import com.hazelcast.core.IMap;
import com.taldadex.commands.executor.result.APIExecutionResult;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.rest.apiv2.Utility;
import com.alrivo.runtime.QueryValidator;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.segmentation.SegmentationHelper;
import com.alrivo.security.SessionInfo;
import com.alrivo.uuid.AuthToken;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/tungsten")
@Consumes("text/plain")
@Produces("text/plain")
public class TungstenApi {

	@SuppressWarnings("resource")
	@POST
	@Consumes("text/plain")
	@Produces("text/plain")
	public Response compileTungstenStatement(String tungstenCommandList, @Context HttpServletRequest request,@QueryParam("passphrase") String passphrase) throws JSONException {
		// Declared outside the try so the finally block can see it; it stays null if the feature
		// check or token parsing throws, and then no context is removed.
		AuthToken token = null;
		
		// A missing or empty body is rejected before any validator or token work, so there is
		// nothing to clean up.
		if(tungstenCommandList==null || tungstenCommandList.isEmpty()){
			
			JSONArray responseArray = new JSONArray();
			JSONObject responseObject = new JSONObject();
			responseObject.put("command", tungstenCommandList);
			responseObject.put("executionStatus", "Failure");
			responseObject.put("output", JSONObject.NULL);
			responseObject.put("failureMessage","Required parameter Tungsten command to be executed is not passed");
			responseObject.put("responseCode", 400);
			responseArray.put(responseObject);	
			return Response.status(Response.Status.BAD_REQUEST).entity(responseArray.toString()).build();

		}
		
		QueryValidator qv = new QueryValidator(Server.getServer());
		try {
			String justcmds = tungstenCommandList.toLowerCase();
			SegmentationHelper.checkFeatureAvailability("RESTAPIFUNCTIONS");
			token = Utility.getAuthTokenFromAuthorizationHeader(request);
			qv.createNewContext(token);
			qv.getContext(token).setCaller(com.alrivo.runtime.Context.Caller.API);
			IMap<AuthToken,SessionInfo> authenticationTokenSessionInfoMap = HazelcastSingleton.getAuthTokensMap();
			// A missing map or session entry leaves the username unset rather than failing the
			// request.
			if(authenticationTokenSessionInfoMap!=null){
				SessionInfo sessionInfo= authenticationTokenSessionInfoMap.get(token);
				if(sessionInfo!=null){
					qv.getContext(token).setCurrentUsername(sessionInfo.userId);
				}
			}
			qv.setUpdateMode(true);
			// passphrase is null when the query parameter is absent.
			APIExecutionResult executionResult = qv.compileAndExecuteCommand(token, tungstenCommandList,passphrase);
			Object attachment = executionResult.getAttachment();
			Response.ResponseBuilder responseBuilder = Response.status(Response.Status.OK);
        	// An attachment replaces the JSON body: it is returned with status 200, and the
        	// result's header properties are copied onto the response.
        	if(attachment != null){
        		for (Map.Entry<String, String> property : executionResult.getHeaderProperties().entrySet()) {
        			responseBuilder.header(property.getKey(), property.getValue());
        		}
        		return responseBuilder.entity(attachment).build();
        	}
			JSONArray responseArray = new JSONArray();
			for (JSONObject commandResponse : executionResult.getCommandResponseList()) {
				responseArray.put(commandResponse);
			}
			// A response code from the result overrides the default 200, but only for the JSON
			// body.
			if(executionResult.getResponseCode()!=null){
				return Response.status(executionResult.getResponseCode()).entity(responseArray.toString()).build();
			}
			return responseBuilder.entity(responseArray.toString()).build();
			
		} catch (Exception e) {
			JSONArray responseArray = new JSONArray();
			JSONObject responseObject = new JSONObject();
			responseObject.put("command", tungstenCommandList);
			responseObject.put("executionStatus", "Failure");
			responseObject.put("output", JSONObject.NULL);
			// Only this project's SecurityException maps to 401; any other exception becomes 500
			// with its message.
			if(e instanceof com.alrivo.exception.SecurityException){
				responseObject.put("responseCode", 401);
				responseObject.put("failureMessage","Please check if valid authorization header/token is passed. A valid authorization header is of the form 'token(literal) authenticationtoken' ");
				responseArray.put(responseObject);	
				return Response.status(Response.Status.UNAUTHORIZED).entity(responseArray.toString()).build();
			}
			responseObject.put("failureMessage", e.getMessage());
			responseObject.put("responseCode", 500);
			responseArray.put(responseObject);	
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(responseArray.toString()).build();

		}finally{
			// Runs on every return path, including attachment and error returns, so per-token
			// contexts do not pile up in the validator.
			if(token != null){
				qv.removeContext(token);
			}
		}
	}

}
