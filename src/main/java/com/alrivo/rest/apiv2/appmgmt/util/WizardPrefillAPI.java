/*
 * Stores wizard prefill data for an adapter on disk, in a directory named after the adapter, in
 * answer to an authenticated POST. The token from the Authorization header is resolved to a user
 * through the shared security manager before anything is written. The adapter name from the query
 * string must be a single path segment, and it is used to build the target directory. The request
 * body is then copied line by line into properties.json there. Token failures map to 401, bad
 * names to 400 and any other exception to 500.
 */
package com.alrivo.rest.apiv2.appmgmt.util;

import com.alrivo.exception.InvalidTokenException;
import com.alrivo.rest.apiv2.ResponseMessage;
import com.alrivo.rest.apiv2.Utility;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/applications/wizard-prefill")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class WizardPrefillAPI {
    /**
     * Obtained once per resource instance and used to resolve each request's token to a user.
     */
    private WASecurityManager securityManager = WASecurityManager.get();
    private static final Logger logger = LogManager.getLogger(WizardPrefillAPI.class);

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postWizardPrefillData(@QueryParam("adaptername") String adapterName, @Context HttpServletRequest request) {
        try {
        	// Token parsing failures surface as InvalidTokenException and are answered with 401 by
        	// the first catch.
        	AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);
            MetaInfo.User user = securityManager.getAuthenticatedUser(token);
            // A token that parses but maps to no user also yields 401, with the token included in
            // the response message.
            if(user == null) {
            	String errorMessage = "No valid User found for token: " + token;
        		logger.error("Failure in processing the request " + request + " No valid User found for token");
        		return Response.status(401).entity(new ResponseMessage().message(errorMessage)).build();
            }
            if(logger.isInfoEnabled()) {
            	logger.info("Request for pushing wizard prefill data to Taldadex Server received from user: " + user.getFullName());
            }
            // The adapter name becomes a directory name, so it must not contain path components
            if(adapterName == null || adapterName.isEmpty() || !new File(adapterName).getName().equals(adapterName)
                    || adapterName.equals(".") || adapterName.equals("..")) {
            	// Reached when the name is missing, empty, "." or "..", or contains a separator:
            	// for "a/b", getName returns "b", which differs, so it is rejected.
            	String errorMessage = "Specified adapter name is invalid. Please specify a valid adapter name.";
        		return Response.status(400).entity(new ResponseMessage().message(errorMessage)).build();
            }
            // The path is relative, so it resolves against the process working directory.
            String wizardPrefillPath = ".wizard-prefill/"+adapterName+"/";
            File wizardPrefillDir = new File(wizardPrefillPath);
            // On first use, mkdirs also creates the parent .wizard-prefill directory; its boolean
            // result is not checked.
            if(!wizardPrefillDir.exists()) {
            	wizardPrefillDir.mkdirs();
            }
            BufferedReader applicationDataReader = new BufferedReader(new InputStreamReader(request.getInputStream()));
            // FileWriter without append replaces any earlier properties.json for the same adapter.
            BufferedWriter applicationDataWriter = new BufferedWriter(new FileWriter(wizardPrefillPath+"properties.json"));
            String dataLine = applicationDataReader.readLine();
            // readLine strips line terminators and none are written back, so the stored file holds
            // the body's lines joined together.
            while(dataLine != null) {
                applicationDataWriter.write(dataLine);
                dataLine = applicationDataReader.readLine();
            }
            applicationDataReader.close();
            applicationDataWriter.close();
            String responseData = "Data to prefill wizard of adapter " + adapterName + " has been posted successfully.";
            // The success body is a plain sentence rather than a ResponseMessage.
            return Response.ok().entity(responseData).build();
        }
        catch(InvalidTokenException e) {
        	return Response.status(401).entity(new ResponseMessage().message(e.getMessage())).build();
        }
        catch(Exception e) {
        	logger.error("Failure in processing the request " + request, e);
        	// The exception's message is returned to the caller as the response message.
        	return Response.status(500).entity(new ResponseMessage().message(e.getMessage())).build();
        }
    }
}
