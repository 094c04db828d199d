package com.alrivo.runtime;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.PasswordHelper;
import com.alrivo.uuid.AuthToken;

public class Context {

	public enum Caller {
		TUNGSTEN, API, UI, SAASAPI
	}

	private final AuthToken authToken;
	private Caller caller = Caller.TUNGSTEN;

	public Context(AuthToken authToken) {
		this.authToken = authToken;
	}

	public static Context createContext(AuthToken authToken) {
		return new Context(authToken);
	}

	public AuthToken getAuthToken() {
		return authToken;
	}

	public Caller getCaller() {
		return caller;
	}

	public void setCaller(Caller caller) {
		this.caller = caller;
	}

	/**
	 * Changes one attribute of a user (password or email) when this context's user may update
	 * that user. The caller stores the user.
	 */
	public void setUserAttributes(MetaInfo.User user, String attribute, String value) throws MetaDataRepositoryException {
		if (user == null) {
			throw new MetaDataRepositoryException("No user to alter");
		}
		PermissionUtility.checkPermission(user, ObjectPermission.Action.update, authToken, true);
		switch (attribute == null ? "" : attribute.toLowerCase()) {
		case "password":
			if (value == null || value.isEmpty()) {
				throw new MetaDataRepositoryException("The password of user " + user.getUserId() + " cannot be empty");
			}
			user.encryptedPassword = PasswordHelper.hash(value);
			break;
		case "email":
			user.mainEmail = value;
			break;
		default:
			throw new MetaDataRepositoryException("User attribute " + attribute + " cannot be set");
		}
	}
}
