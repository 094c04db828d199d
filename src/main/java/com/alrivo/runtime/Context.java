package com.alrivo.runtime;

import java.util.Map;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.runtime.compiler.ObjectName;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.Password;
import com.alrivo.security.PasswordHelper;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;
import com.taldadex.commands.renderer.ConsoleRenderer;
import com.taldadex.commands.renderer.Renderer;

public class Context {

	public enum Caller {
		TUNGSTEN, API, UI, SAASAPI
	}

	private final AuthToken authToken;
	private Caller caller = Caller.TUNGSTEN;
	private String curNamespace;
	private String currentUsername;
	private Renderer renderer = new ConsoleRenderer();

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

	public void setCurrentUsername(String currentUsername) {
		this.currentUsername = currentUsername;
	}

	/**
	 * Stores a system alert rule in the current namespace. An existing rule of that name is an error
	 * unless doReplace is set, in which case the new rule takes its place.
	 */
	public MetaInfo.SysAlertRule putSysAlertRule(AuthToken token, boolean doReplace, String name, String objectName,
			String adapterName, String eventType, MetaInfo.SysAlertRule.COMPARATORTYPES comparator, String alertValue,
			MetaInfo.SysAlertRule.ALERT_TYPE alertType, Interval alertInterval, String toAddress, String alertMessage,
			Boolean isEnabled, boolean isSysDefined, UUID overriddenAlert) throws MetaDataRepositoryException {
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		String nsName = getCurNamespaceName();
		MetaInfo.Namespace ns = MetaInfo.GLOBAL_NAMESPACE_NAME.equalsIgnoreCase(nsName) ? MetaInfo.GlobalNamespace
				: (MetaInfo.Namespace) mdr.getMetaObjectByName(EntityType.NAMESPACE, MetaInfo.GLOBAL_NAMESPACE_NAME,
						nsName, null, token);
		if (ns == null) {
			throw new MetaDataRepositoryException("Namespace " + nsName + " does not exist");
		}
		if (alertType != null && alertType.isAddressRequired() && (toAddress == null || toAddress.isEmpty())) {
			throw new MetaDataRepositoryException("Alert " + name + " of type " + alertType + " needs an address");
		}
		MetaInfo.SysAlertRule rule = new MetaInfo.SysAlertRule();
		rule.construct(name, ns, objectName, adapterName, eventType, comparator, alertValue, alertType,
				alertInterval == null ? new Interval(0L) : alertInterval, toAddress, alertMessage,
				isEnabled == null || isEnabled, isSysDefined, overriddenAlert);
		MetaInfo.MetaObject existing = mdr.getMetaObjectByName(EntityType.SYSALERTRULE, ns.getName(), name, null, token);
		if (existing != null) {
			if (!doReplace) {
				throw new MetaDataRepositoryException("Alert " + existing.getFullName() + " already exists");
			}
			PermissionUtility.checkPermission(existing, ObjectPermission.Action.update, token, true);
			rule.uuid = existing.uuid;
			rule.version = existing.version;
			mdr.updateMetaObject(rule, token);
		} else {
			PermissionUtility.checkPermission(rule, ObjectPermission.Action.create, token, true);
			mdr.putMetaObject(rule, token);
		}
		return rule;
	}

	public AuthToken getSessionID() {
		return authToken;
	}

	/**
	 * Where the output of this context's statements goes: the console by default.
	 */
	public Renderer getRenderer() {
		return renderer;
	}

	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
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

	/**
	 * The namespace that unqualified names belong to: the one last used, else the user's default
	 * namespace, else the user's name.
	 */
	public String getCurNamespaceName() {
		if (curNamespace == null) {
			try {
				MetaInfo.User user = WASecurityManager.get().getAuthenticatedUser(authToken);
				if (user != null) {
					curNamespace = user.getDefaultNamespace() != null ? user.getDefaultNamespace() : user.getUserId();
				}
			} catch (MetaDataRepositoryException e) {
				return MetaInfo.GLOBAL_NAMESPACE_NAME;
			}
		}
		return curNamespace == null ? MetaInfo.GLOBAL_NAMESPACE_NAME : curNamespace;
	}

	public void useNamespace(String namespace) throws MetaDataRepositoryException {
		if (!MetaInfo.GLOBAL_NAMESPACE_NAME.equalsIgnoreCase(namespace) && MetadataRepository.getINSTANCE()
				.getMetaObjectByName(EntityType.NAMESPACE, MetaInfo.GLOBAL_NAMESPACE_NAME, namespace, null, authToken) == null) {
			throw new MetaDataRepositoryException("Namespace " + namespace + " does not exist");
		}
		curNamespace = namespace;
	}

	public ObjectName makeObjectName(String name) {
		int dot = name.indexOf('.');
		return dot < 0 ? ObjectName.makeObjectName(getCurNamespaceName(), name)
				: ObjectName.makeObjectName(name.substring(0, dot), name.substring(dot + 1));
	}

	public String addSchemaPrefix(String namespace, String name) {
		if (name.indexOf('.') >= 0) {
			return name;
		}
		return (namespace != null ? namespace : getCurNamespaceName()) + "." + name;
	}

	public String[] splitNamespaceAndName(String name, EntityType type) {
		int dot = name.indexOf('.');
		if (dot < 0) {
			return new String[] { name };
		}
		return new String[] { name.substring(0, dot), name.substring(dot + 1) };
	}

	/**
	 * Encrypts with the salt the plain text of every password in the map, dropping the plain text.
	 */
	public static void updatePropertiesInMapWithEncryptedValues(Map<String, Object> properties, byte[] salt)
			throws MetaDataRepositoryException {
		if (properties == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			if (!(entry.getValue() instanceof Password)) {
				continue;
			}
			Password password = (Password) entry.getValue();
			if (password.getPlain() == null) {
				continue;
			}
			try {
				password.setEncrypted(PasswordHelper.getEncrypted(password.getPlain(), salt));
			} catch (Exception e) {
				throw new MetaDataRepositoryException("Cannot encrypt property " + entry.getKey() + ": " + e.getMessage(), e);
			}
			password.setPlain(null);
		}
	}
}
