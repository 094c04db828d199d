/*
 * Handles login, logout and cluster credential requests sent by POST. The branch is chosen by the
 * first of seven path patterns found in the request path info, tested in a fixed order.
 * Login-style branches check the required parameters, authenticate through WASecurityManager, put
 * the resulting token in an HttpOnly cookie scoped to the request host, add hardening headers and
 * echo the token as JSON. The cluster branches read a per-cluster initializer from the shared
 * Hazelcast map #startUpMap to return its password, or return the stored salt in Base64. Missing
 * parameters give 400 and an unmatched path gives 404.
 */
package com.alrivo.rest;

import com.hazelcast.core.IMap;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.ser.EncryptDecrypt;
import com.alrivo.uuid.AuthToken;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Servlet implementation class SecurityManagerServlet
 */
public class SecurityManagerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(SecurityManagerServlet.class);
	/**
	 * Each pattern is applied with find(), so it matches as a substring: a path info of
	 * /v1/authenticate still selects the login branch.
	 */
	private Pattern authenticatePattern = Pattern.compile("/authenticate");
    private Pattern logoutPattern = Pattern.compile("/logout");
    private Pattern clusterDetailsPattern = Pattern.compile("/clusterDetails");
    private Pattern authnticateTungstenPattern = Pattern.compile("/tungstenAuth");
    private Pattern authnticateNodePattern = Pattern.compile("/nodeAuth");
    private Pattern clusterPasswordPattern = Pattern.compile("/clusterPassword");
    private Pattern clusterSaltPattern = Pattern.compile("/clusterSalt");
    /**
     * Client type that the /authenticate branch passes to authenticate; the /tungstenAuth and
     * /nodeAuth branches take it from the type parameter instead.
     */
    private static final String UI_TYPE = "WebAction UI";
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws com.alrivo.exception.SecurityException, IOException {

        Matcher authenticateMatcher = authenticatePattern.matcher(request.getPathInfo());
        Matcher logoutMatcher = logoutPattern.matcher(request.getPathInfo());
        Matcher clusterDetailsMatcher = clusterDetailsPattern.matcher(request.getPathInfo());
        Matcher clusterPasswordMatcher = clusterPasswordPattern.matcher(request.getPathInfo());
        Matcher authenticateTungstenMatcher = authnticateTungstenPattern.matcher(request.getPathInfo());
        Matcher authenticateNodeMatcher = authnticateNodePattern.matcher(request.getPathInfo());
        Matcher clusterSaltMatcher = clusterSaltPattern.matcher(request.getPathInfo());
        
		// Branches are tried in this order and only the first match runs, so a path containing two
		// patterns is handled by the earlier one.
		if(authenticateMatcher.find()) {
			
    		String username = request.getParameter("username");
    		String password = request.getParameter("password");
    		String clientId = request.getParameter("clientId");
    		String password_encrypted= request.getParameter("password_encrypted");
    		
    		// Both credentials are required; clientId and password_encrypted may be absent, and a
    		// missing clientId is passed on as null.
    		if(username==null||password==null) {
    			response.setStatus(400);
    			return;
    		}
    		// Any casing of true, such as TRUE, marks the password as encrypted, and it is
    		// decrypted before authentication; a failed decryption answers 400 with a JSON error,
    		// or 500 if that body cannot be written.
    		if(password_encrypted!=null && password_encrypted.equalsIgnoreCase("true")) {
    		// Check is passed password is decrypted or not,if incorrect exit
    			try {
					password = WASecurityManager.decrypt(password,null);
				} catch (Exception e1) {
					JSONObject jo = new JSONObject();
	                try {
						jo.put("error", "Encrypted password is incorrect");
						response.getWriter().write(jo.toString());
	                } catch (JSONException | IOException ein) {
	                    response.setStatus(500);
	                	return;
	                }
	                response.setStatus(400);
        			return;
				}
    		}
    		try {
    			// A rejected login throws here, so no cookie is set; the catch below maps the
    			// project's security exception to 401 and anything else to 500.
    			AuthToken authtoken = WASecurityManager.get().authenticate(username, password, clientId, UI_TYPE);
    			// The cookie holds the same UUID string that is returned in the JSON body, so
    			// browser and script clients share one token.
    			Cookie cookie = new Cookie("token", authtoken.getUUIDString());
    			cookie.setHttpOnly(true);
    			String domain = request.getServerName();
    			// The domain is the host name the client used, so the cookie returns only to that
    			// host, and path / makes it cover every endpoint.
    			cookie.setDomain(domain);
    			cookie.setPath("/");

				//Secure Cookie
    			if(request.isSecure()) {
    				cookie.setSecure(true);
    			}

				//Included SameSite attribute
    			cookie.setComment("__SAME_SITE_STRICT__");

    			response.addCookie(cookie);

				//Add additional HTTP headers
    			addSecureHeader(response);

    			response.setStatus(HttpServletResponse.SC_OK);
        		response.setContentType("application/json");
        		response.setCharacterEncoding("UTF-8");
        		JSONObject jo = new JSONObject();
                jo.put("token", authtoken.getUUIDString());
                response.getWriter().write(jo.toString());
    		} catch (Exception e) {
				// Only com.alrivo.exception.SecurityException produces a JSON body of error_code
				// 401 plus the exception message; other failures return a bare 500.
				if(e instanceof com.alrivo.exception.SecurityException) {
    				response.setStatus(401);
	    			response.setContentType("application/json");
	                response.setCharacterEncoding("UTF-8");
	                JSONObject jo = new JSONObject();
	                try {
						jo.put("error_code", 401);
						jo.put("message", e.getMessage());
	                } catch (JSONException ex) {
						logger.error(ex.getMessage());
	                    response.setStatus(401);
	                }
	                response.getWriter().write(jo.toString());
				} else {
					response.setStatus(500);
				}
    		}
		} else if(logoutMatcher.find()) {
			// A token cookie with max age 0 and the same domain and path as at login tells the
			// browser to delete its stored token.
			Cookie cookie = new Cookie("token", null);
			cookie.setMaxAge(0);
			cookie.setHttpOnly(true);
			String domain = request.getServerName(); 
			cookie.setDomain(domain);
			cookie.setPath("/");

			//Secure Cookie
			if(request.isSecure()) {
				cookie.setSecure(true);
			}

			//Included SameSite attribute
			cookie.setComment("__SAME_SITE_STRICT__");

			response.addCookie(cookie);

			//Add additional HTTP headers
			addSecureHeader(response);

			response.setStatus(HttpServletResponse.SC_OK);
			AuthToken authToken = null;
			// When cookies are present, the last cookie named token in any casing is used and is
			// not checked before logout; if no cookie has that name, no logout call is made and
			// the answer stays 200.
			if (request.getCookies() != null) {
				for(Cookie c : request.getCookies()){
					if(c.getName().equalsIgnoreCase("token")){
						String token = c.getValue();
						authToken = new AuthToken(token);
					}
				}
			} else {
				// Without cookies the token must come as a parameter and must still be
				// authenticated, giving 400 for a missing token or 500 for one that is not valid.
				String token = request.getParameter("token");
		        if(token==null) {
		        	response.setStatus(400);
				return;
		        }
				authToken = new AuthToken(token);
			
				boolean isValidToken = WASecurityManager.get().isAuthenticated(authToken);
				if (!isValidToken) {
					response.setStatus(500);
					return;
				}
			}

			if(authToken!=null)
				WASecurityManager.get().logout(authToken);
		} else if(clusterDetailsMatcher.find()) {
			// All three parameters are required, and the user is authenticated with the
			// two-argument call before the cluster is looked up.
			String username = request.getParameter("username");
            String password = request.getParameter("password");
            String clusterName = request.getParameter("clusterName");
            
            if(username==null||password==null||clusterName==null) {
	    		response.setStatus(400);
				return;
			}
            
            try {
            	AuthToken token = WASecurityManager.get().authenticate(username, password);
            	// The shared map is keyed by cluster name; an unknown name writes a JSON error and
            	// ends with 404 before any cookie is issued.
            	IMap<String, MetaInfo.Initializer> startUpMap = HazelcastSingleton.get().getMap("#startUpMap");
    			MetaInfo.Initializer initializer = startUpMap.get(clusterName);
    			if(initializer==null) {
    				JSONObject jo = new JSONObject();
    				jo.put("error", "ClusterName is incorrect");
                    response.getWriter().write(jo.toString());

    				response.setStatus(404);
    				return;
    			}
    			
            	Cookie cookie = new Cookie("token", token.getUUIDString());
                cookie.setHttpOnly(true);
                String domain = request.getServerName();
                cookie.setDomain(domain);
                cookie.setPath("/");

                //Secure Cookie
                if(request.isSecure()) {
                    cookie.setSecure(true);
                }

                //Included SameSite attribute
                cookie.setComment("__SAME_SITE_STRICT__");

                response.addCookie(cookie);

                //Add additional HTTP headers
                addSecureHeader(response);

                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                JSONObject jo = new JSONObject();
                // The reply carries the matched initializer's cluster password rather than the
                // token, which travels only in the cookie.
                jo.put("clusterPassword", initializer.getWAClusterPassword());
                response.getWriter().write(jo.toString());
            	
            } catch (Exception e1) {
				// Any exception, from authentication, the map lookup or the JSON write, ends in a
				// bare 500 with no body.
				response.setStatus(500);
			}
		} else if(authenticateTungstenMatcher.find()) {
			// Same flow as /authenticate, except that the client type comes from the type
			// parameter, no encrypted password is accepted and every failure maps to 500.
			String username = request.getParameter("username");
            String password = request.getParameter("password");
            String clientId = request.getParameter("clientId");
            String type = request.getParameter("type");
            
            if(username==null||password==null) {
	    		response.setStatus(400);
				return;
			}
            
            try {
            	AuthToken token = WASecurityManager.get().authenticate(username, password, clientId, type);
            	
            	Cookie cookie = new Cookie("token", token.getUUIDString());
                cookie.setHttpOnly(true);
                String domain = request.getServerName();
                cookie.setDomain(domain);
                cookie.setPath("/");

                //Secure Cookie
                if(request.isSecure()) {
                    cookie.setSecure(true);
                }

                //Included SameSite attribute
                cookie.setComment("__SAME_SITE_STRICT__");

                response.addCookie(cookie);

                //Add additional HTTP headers
                addSecureHeader(response);

                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                JSONObject jo = new JSONObject();
                jo.put("token", token.getUUIDString());
                response.getWriter().write(jo.toString());
            	
            } catch (Exception e1) {
				response.setStatus(500);
			}
		} else if(authenticateNodeMatcher.find()) {
			// Identical to the /tungstenAuth branch; the two differ only in the path that selects
			// them.
			String username = request.getParameter("username");
            String password = request.getParameter("password");
            String clientId = request.getParameter("clientId");
            String type = request.getParameter("type");
            
            if(username==null||password==null) {
	    		response.setStatus(400);
				return;
			}
            
            try {
            	AuthToken token = WASecurityManager.get().authenticate(username, password, clientId, type);
            	
            	Cookie cookie = new Cookie("token", token.getUUIDString());
                cookie.setHttpOnly(true);
                String domain = request.getServerName(); 
                cookie.setDomain(domain);
                cookie.setPath("/");

                //Secure Cookie
                if(request.isSecure()) {
                    cookie.setSecure(true);
                }

                //Included SameSite attribute
                cookie.setComment("__SAME_SITE_STRICT__");

                response.addCookie(cookie);

                //Add additional HTTP headers
                addSecureHeader(response);

                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                JSONObject jo = new JSONObject();
                jo.put("token", token.getUUIDString());
                response.getWriter().write(jo.toString());
            	
            } catch (Exception e1) {
				response.setStatus(500);
			}
		} else if(clusterPasswordMatcher.find()) {
			// Unlike the login branches, this one and the salt branch take a previously issued
			// token as a parameter instead of credentials, and answer 401 if it is no longer
			// authenticated.
			String clusterName = request.getParameter("clusterName");
			String token = request.getParameter("token");
			
			if(clusterName==null||token==null) {
	    		response.setStatus(400);
				return;
			}
			
			try {
				
				boolean isValidToken = WASecurityManager.get().isAuthenticated(new AuthToken(token));
				if (!isValidToken) {
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				
				IMap<String, MetaInfo.Initializer> startUpMap = HazelcastSingleton.get().getMap("#startUpMap");
				// The cluster name is only checked for null, so an unknown name yields a null
				// initializer, and the call below then throws into the 500 catch.
				MetaInfo.Initializer initializer = startUpMap.get(clusterName);
				
				
				JSONObject jo = new JSONObject();
                jo.put("clusterPassword", initializer.getWAClusterPassword());
                response.getWriter().write(jo.toString());
				
			} catch (Exception e) {
				response.setStatus(500);
			}
			
		} else if(clusterSaltMatcher.find()) {
			String clusterName = request.getParameter("clusterName");
			String token = request.getParameter("token");
			
			if(clusterName==null||token==null) {
	    		response.setStatus(400);
				return;
			}
			
			try {
				
				boolean isValidToken = WASecurityManager.get().isAuthenticated(new AuthToken(token));
				if (!isValidToken) {
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				IMap<String, MetaInfo.Initializer> startUpMap = HazelcastSingleton.get().getMap("#startUpMap");
				MetaInfo.Initializer initializer = startUpMap.get(clusterName);
				JSONObject jo = new JSONObject();
				// The salt is read from the metadata repository entry under
				// EncryptDecrypt.UUID_FOR_SALT using the security manager's own token, not the
				// caller's; Base64 encoding turns the raw bytes into a JSON string.
				byte[] salt = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(EncryptDecrypt.UUID_FOR_SALT, WASecurityManager.get().getTOKEN()).getSalt();
                jo.put("clusterSalt", Base64.encodeBase64String(salt));
                response.getWriter().write(jo.toString());
				
			} catch (Exception e) {
				response.setStatus(500);
			}
			
		} else {
			// No pattern matched the path info.
			response.setStatus(404);
			return;
		}
		return;
	}
	
	/**
	 * Sets hardening headers on the given response and returns it; the HSTS max-age of 31536000
	 * seconds is 365 days, and the Content-Security-Policy limits content to this origin.
	 */
	private static HttpServletResponse addSecureHeader(HttpServletResponse response) {
		response.setHeader("X-Frame-Options", "SAMEORIGIN");
		response.setHeader("Strict-Transport-Security", "max-age=31536000 ; includeSubDomains");
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Content-Security-Policy","default-src 'self'");
		return response;
	}
}
