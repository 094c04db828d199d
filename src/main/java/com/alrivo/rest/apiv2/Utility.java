/*
 * Reads the caller's token from the Authorization header only. It throws InvalidTokenException
 * when the header is missing, is not two whitespace-separated parts starting with the token
 * scheme, holds a malformed token, or names a session that is not authenticated.
 */
package com.alrivo.rest.apiv2;

import com.alrivo.exception.InvalidTokenException;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import javax.servlet.http.HttpServletRequest;

public class Utility {

	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String TOKEN_SCHEME = "token";

	/**
	 * Reads a header of the form "Token &lt;authenticationtoken&gt;" and returns the token when it
	 * belongs to an authenticated session.
	 */
	public static AuthToken getAuthTokenFromAuthorizationHeader(HttpServletRequest request) {
		String header = request.getHeader(AUTHORIZATION_HEADER);
		if (header == null || header.trim().isEmpty()) {
			throw new InvalidTokenException("No authorization header found");
		}
		// Trimming first stops leading spaces from producing an empty first part. "token   abc"
		// still gives two parts, and the scheme matches in any letter case.
		String[] parts = header.trim().split("\\s+");
		if (parts.length != 2 || !parts[0].equalsIgnoreCase(TOKEN_SCHEME)) {
			throw new InvalidTokenException("Authorization header must be of the form 'Token <authenticationtoken>'");
		}
		AuthToken token;
		try {
			token = new AuthToken(parts[1]);
		} catch (RuntimeException e) {
			throw new InvalidTokenException("Malformed authentication token");
		}
		if (!WASecurityManager.get().isAuthenticated(token)) {
			throw new InvalidTokenException("Invalid or expired authentication token");
		}
		return token;
	}
}
