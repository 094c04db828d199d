/*
 * Is a UUID subtype built from the UUID text form, including when Jackson reads JSON.
 */
package com.alrivo.uuid;

import com.fasterxml.jackson.annotation.JsonCreator;

public class AuthToken extends UUID {

	private static final long serialVersionUID = -6502317468829017512L;

	protected AuthToken() {
	}

	@JsonCreator
	public AuthToken(String tokenString) {
		super(tokenString);
	}
}
