/*
 * Serves a plain-text thread dump of every cluster member, but only to a caller whose token maps
 * to a user holding the admin role in the Global domain. doGet resolves the user from the request
 * token and starts the reply with a timestamped header line. For an empty or / path it runs
 * collectStackStrace on each member through DistributedExecutionManager and appends every returned
 * dump. Security failures answer 401 with the message as the body, and other failures answer 400.
 */
package com.alrivo.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.alrivo.exception.InvalidTokenException;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class StackServlet
 * 
 * This servlet doesn't collect stack traces itself. Each cluster member collects its own
 * thread dump and sends it back; the results are joined and returned as plain text.
 */

public class StackServlet extends WebActionServlet {
	private static final Logger logger = LogManager.getLogger(StackServlet.class);

	/**
	 * Obtained once, when the servlet instance is created, and shared by every request that
	 * instance handles.
	 */
	WASecurityManager securityManager = WASecurityManager.get();

	/**
	 * Returns the stack traces of all cluster members to a Global admin user.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int responseStatus = HttpServletResponse.SC_OK;
		StringBuilder plainTextPayLoad = new StringBuilder();
		String path = request.getPathInfo();
		Map<String, String[]> parms = new HashMap<String, String[]>(request.getParameterMap());
		try {

			AuthToken token = getToken(request);
			MetaInfo.User user = securityManager.getAuthenticatedUser(token);
			if (user == null) {
				// This is java.lang.SecurityException, which the catch below answers with 401.
				throw new SecurityException("No valid User found for token");
			}
			logger.debug("Request for stack trace received from user: " + user.getFullName());
			//Check the role
			MetaInfo.User loggedInUser = WASecurityManager.get().getAuthenticatedUser(token);
			List<MetaInfo.Role> roles = loggedInUser.getRoles();
			// The header line stays in the builder and reaches the client only through
			// writeResult, so error replies never include it.
			plainTextPayLoad.append("Server stack trace at " +LocalDateTime.now()+ TimeZone.getDefault().getDisplayName() + System.lineSeparator());
			Boolean foundRole = false;
			for(MetaInfo.Role role: roles) {
				if (role.getRoleName().equalsIgnoreCase("admin") && role.getDomain().equalsIgnoreCase("Global")) {
					foundRole = true;
					// For any other path the reply holds only the header line, with no member
					// dumps.
					if(path==null || path.equals("/")) {
						/*
						 * Call into the cluster submit a stacktrace 
						 */
						Collection<String> thangs = DistributedExecutionManager.exec(HazelcastSingleton.get(), new collectStackStrace(),
								HazelcastSingleton.get().getCluster().getMembers());
						for (String thang : thangs) {
							plainTextPayLoad.append(thang);
						}
					}
					writeResult(plainTextPayLoad.toString(), response, responseStatus);
				}
			}
			// A user without a Global admin role gets 401 through the SecurityException catch.
			if(!foundRole) {
				logger.debug("Request for stack trace received from user and denied: " + user.getFullName());
				throw new SecurityException("Not the admin role." );
			}
		} catch (JsonProcessingException jpe) {
			writeException(jpe, response, HttpServletResponse.SC_BAD_REQUEST);

		} catch (SecurityException se) {
			writeException(se, response, HttpServletResponse.SC_UNAUTHORIZED); // 401

		} catch (InvalidTokenException e) {
			// Token failures bypass writeException, so they are logged only at debug level and the
			// message is printed followed by a line separator.
			logger.debug(e.getMessage());
			response.setStatus(401);
			response.resetBuffer();
			response.getWriter().println(e.getMessage());

		} catch (Exception e) {
			writeException(e, response, HttpServletResponse.SC_BAD_REQUEST);

		}
	}

	/**
	 * Same headers as the login servlet's helper, except that Content-Security-Policy is not set
	 * here.
	 */
	private static HttpServletResponse addSecureHeader(HttpServletResponse response) {
		response.setHeader("X-Frame-Options", "SAMEORIGIN");
		response.setHeader("Strict-Transport-Security", "max-age=31536000 ; includeSubDomains");
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		return response;
	}

	/**
	 * resetBuffer drops any unsent body so that only the error text is returned; a null message is
	 * replaced by a fixed hint pointing to the server log.
	 */
	private void writeException(Exception e, HttpServletResponse response, int responseStatus) throws IOException {
		response.setStatus(responseStatus);
		response.resetBuffer();
		String errorMessage = e.getMessage() != null ? e.getMessage()
				: "Exception raised but no error message, please see server log for stack trace.";
		logger.error(errorMessage, e);
		response.getWriter().write(errorMessage);
	}

	private void writeResult(String responseData, HttpServletResponse response, int responseStatus) throws IOException {
		response.setStatus(responseStatus);
		response.setContentType("text/plain"); 
		response.setCharacterEncoding("UTF-8");

		addSecureHeader(response);

		// The content length is set from the encoded byte count rather than from the string
		// length.
		byte[] bytes = responseData.getBytes(Charset.defaultCharset());
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}

}
