/*
 * Base for servlets that identify the caller by an authentication token. Subclasses call getToken,
 * which looks in the Authorization header, then the cookies, then the request parameter. It hands
 * the token back only after the security manager confirms that its session is authenticated.
 */
package com.alrivo.rest;

import com.alrivo.exception.InvalidTokenException;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public abstract class WebActionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final String TOKEN = "token";

	/**
	 * The caller's token, from an "Authorization: Token ..." header, the token cookie or the
	 * token parameter, in that order; it must belong to an authenticated session.
	 */
	protected AuthToken getToken(HttpServletRequest request) throws InvalidTokenException {
		String value = null;
		String header = request.getHeader("Authorization");
		if (header != null) {
			// A header such as "Token abc" splits into two parts. Any other scheme or shape leaves
			// value null, so the cookies are tried next.
			String[] parts = header.trim().split("\\s+");
			if (parts.length == 2 && parts[0].equalsIgnoreCase(TOKEN)) {
				value = parts[1];
			}
		}
		if (value == null && request.getCookies() != null) {
			// The loop does not stop at a match, so when there are several token cookies the last
			// one counts.
			for (Cookie cookie : request.getCookies()) {
				if (TOKEN.equalsIgnoreCase(cookie.getName())) {
					value = cookie.getValue();
				}
			}
		}
		if (value == null) {
			value = request.getParameter(TOKEN);
		}
		if (value == null || value.isEmpty()) {
			throw new InvalidTokenException("No authentication token in the request");
		}
		AuthToken token;
		try {
			token = new AuthToken(value);
		} catch (RuntimeException e) {
			throw new InvalidTokenException("Malformed authentication token");
		}
		if (!WASecurityManager.get().isAuthenticated(token)) {
			throw new InvalidTokenException("Invalid or expired authentication token");
		}
		return token;
	}
}
