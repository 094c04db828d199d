package com.alrivo.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.drop.DropMetaObject;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.runtime.alert.SystemAlertsHelper;
import com.alrivo.runtime.compiler.ObjectName;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.notification.QueueType;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.Password;
import com.alrivo.security.PasswordHelper;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;
import com.taldadex.commands.renderer.ConsoleRenderer;
import com.taldadex.commands.renderer.Renderer;

/**
 * Per-session state of one caller: its token, current namespace, open application and flow, and
 * renderer. Metadata changes made through it are checked against that token.
 */
public class Context {

	private static final Logger logger = LogManager.getLogger(Context.class);

	public enum Caller {
		TUNGSTEN, API, UI, SAASAPI
	}

	private final AuthToken authToken;
	/**
	 * Defaults to TUNGSTEN unless set by the constructor or setCaller.
	 */
	private Caller caller = Caller.TUNGSTEN;
	private String curNamespace;
	private String currentUsername;
	private Renderer renderer = new ConsoleRenderer();
	private String passPhrase;
	private MetaInfo.Flow curApp;
	private MetaInfo.Flow curFlow;

	public Context(AuthToken authToken) {
		this.authToken = authToken;
	}

	public Context(String userName, Caller caller, AuthToken authToken) {
		this.authToken = authToken;
		this.caller = caller;
		this.currentUsername = userName;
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
	 * Stores a system alert rule in the namespace of system alerts, where they are read by name. An
	 * existing rule of that name is an error unless doReplace is set, in which case the new rule
	 * takes its place.
	 */
	public MetaInfo.SysAlertRule putSysAlertRule(AuthToken token, boolean doReplace, String name, String objectName,
			String adapterName, String eventType, MetaInfo.SysAlertRule.COMPARATORTYPES comparator, String alertValue,
			MetaInfo.SysAlertRule.ALERT_TYPE alertType, Interval alertInterval, String toAddress, String alertMessage,
			Boolean isEnabled, boolean isSysDefined, UUID overriddenAlert) throws MetaDataRepositoryException {
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		String nsName = SystemAlertsHelper.SystemAlertNameSpace;
		// The alert namespace is itself looked up in the Global namespace.
		MetaInfo.Namespace ns = (MetaInfo.Namespace) mdr.getMetaObjectByName(EntityType.NAMESPACE,
				MetaInfo.GLOBAL_NAMESPACE_NAME, nsName, null, token);
		if (ns == null) {
			throw new MetaDataRepositoryException("Namespace " + nsName + " does not exist");
		}
		// Checked before the rule is built or stored, so a missing address changes nothing.
		if (alertType != null && alertType.isAddressRequired() && (toAddress == null || toAddress.isEmpty())) {
			throw new MetaDataRepositoryException("Alert " + name + " of type " + alertType + " needs an address");
		}
		MetaInfo.SysAlertRule rule = new MetaInfo.SysAlertRule();
		// A null interval becomes Interval(0L), and a null isEnabled means enabled.
		rule.construct(name, ns, objectName, adapterName, eventType, comparator, alertValue, alertType,
				alertInterval == null ? new Interval(0L) : alertInterval, toAddress, alertMessage,
				isEnabled == null || isEnabled, isSysDefined, overriddenAlert);
		MetaInfo.MetaObject existing = mdr.getMetaObjectByName(EntityType.SYSALERTRULE, ns.getName(), name, null, token);
		if (existing != null) {
			if (!doReplace) {
				throw new MetaDataRepositoryException("Alert " + existing.getFullName() + " already exists");
			}
			// Replacing needs update permission on the stored rule; a new rule needs create
			// permission.
			PermissionUtility.checkPermission(existing, ObjectPermission.Action.update, token, true);
			// Keeping the stored UUID and version makes this an update of that rule rather than a
			// second one.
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
		// Permission is checked before the attribute, so a caller without update rights gets a
		// permission error even for an unknown attribute.
		PermissionUtility.checkPermission(user, ObjectPermission.Action.update, authToken, true);
		// Attribute names match without regard to case. A null name falls to the default and
		// throws.
		switch (attribute == null ? "" : attribute.toLowerCase()) {
		case "password":
			if (value == null || value.isEmpty()) {
				throw new MetaDataRepositoryException("The password of user " + user.getUserId() + " cannot be empty");
			}
			user.encryptedPassword = PasswordHelper.hash(value);
			break;
		case "email":
			// Any value is taken for email, including null or empty.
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
				// A lookup failure yields Global without caching it, so a later call tries again.
				return MetaInfo.GLOBAL_NAMESPACE_NAME;
			}
		}
		// With no authenticated user, nothing is cached and Global is used.
		return curNamespace == null ? MetaInfo.GLOBAL_NAMESPACE_NAME : curNamespace;
	}

	/**
	 * The pass phrase that encrypted password values of the commands run in this context were
	 * encrypted with, or null when they are encrypted with the cluster salt.
	 */
	public String getPassPhrase() {
		return passPhrase;
	}

	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	/**
	 * The application that CREATE APPLICATION opened and END APPLICATION has not closed, or null.
	 */
	public MetaInfo.Flow getCurApp() {
		return curApp;
	}

	public void setCurApp(MetaInfo.Flow curApp) {
		this.curApp = curApp;
	}

	/**
	 * The flow open within the current application, or null.
	 */
	public MetaInfo.Flow getCurFlow() {
		return curFlow;
	}

	public void setCurFlow(MetaInfo.Flow curFlow) {
		this.curFlow = curFlow;
	}

	/**
	 * The stored property template of an adapter, parser, formatter or vault, named without regard
	 * to case (e.g. "HASHICORPVAULT" for "HashiCorpVault"); of the given version, or the latest
	 * version when the version is null. Null when there is none.
	 */
	public MetaInfo.PropertyTemplateInfo getAdapterProperties(String name, String version)
			throws MetaDataRepositoryException {
		MetaInfo.PropertyTemplateInfo found = null;
		for (Object obj : mdr().getByEntityType(EntityType.PROPERTYTEMPLATE, authToken)) {
			MetaInfo.PropertyTemplateInfo pti = (MetaInfo.PropertyTemplateInfo) obj;
			if (!pti.getName().equalsIgnoreCase(name)) {
				continue;
			}
			if (version != null) {
				// With a version, the first template whose version equals it exactly is returned.
				if (version.equals(pti.getAdapterVersion())) {
					return pti;
				}
			} else if (found == null || compareVersions(pti.getAdapterVersion(), found.getAdapterVersion()) > 0
					|| (compareVersions(pti.getAdapterVersion(), found.getAdapterVersion()) == 0 && pti.getName().equals(name))) {
				found = pti;
			}
		}
		return found;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a == null ? new String[0] : a.split("\\.");
		String[] y = b == null ? new String[0] : b.split("\\.");
		// Missing parts count as 0, so 1.2 equals 1.2.0. A part that is not a number also counts
		// as 0, so 1.x equals 1.0.
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(versionPart(x, i), versionPart(y, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long versionPart(String[] parts, int i) {
		try {
			return i < parts.length ? Long.parseLong(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void useNamespace(String namespace) throws MetaDataRepositoryException {
		// Global is accepted without a lookup; other names must exist in the Global namespace.
		if (!MetaInfo.GLOBAL_NAMESPACE_NAME.equalsIgnoreCase(namespace) && MetadataRepository.getINSTANCE()
				.getMetaObjectByName(EntityType.NAMESPACE, MetaInfo.GLOBAL_NAMESPACE_NAME, namespace, null, authToken) == null) {
			throw new MetaDataRepositoryException("Namespace " + namespace + " does not exist");
		}
		// Kept as given, with its case.
		curNamespace = namespace;
	}

	public ObjectName makeObjectName(String name) {
		// Splits at the first dot: a.b.c gives namespace a and name b.c.
		int dot = name.indexOf('.');
		return dot < 0 ? ObjectName.makeObjectName(getCurNamespaceName(), name)
				: ObjectName.makeObjectName(name.substring(0, dot), name.substring(dot + 1));
	}

	public String addSchemaPrefix(String namespace, String name) {
		// A name already holding a dot is returned unchanged, whatever the namespace argument.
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
			// Entries with no plain text are left alone, so running this twice on a map is
			// harmless.
			if (password.getPlain() == null) {
				continue;
			}
			try {
				password.setEncrypted(PasswordHelper.getEncrypted(password.getPlain(), salt));
			} catch (Exception e) {
				throw new MetaDataRepositoryException("Cannot encrypt property " + entry.getKey() + ": " + e.getMessage(), e);
			}
			// The plain text is dropped only after encryption succeeded. A failure stops the loop,
			// leaving earlier entries already encrypted.
			password.setPlain(null);
		}
	}

	private static MetadataRepository mdr() {
		return MetadataRepository.getINSTANCE();
	}

	/**
	 * Namespace and name of an object named "namespace.name" or "namespace:name"; an unqualified
	 * name is in the Global namespace for global types and in the current namespace otherwise.
	 */
	private ObjectName resolve(String name, EntityType type) {
		// A colon takes precedence over a dot: ns:a.b gives namespace ns and name a.b.
		int sep = name.indexOf(':') >= 0 ? name.indexOf(':') : name.indexOf('.');
		if (sep >= 0) {
			return ObjectName.makeObjectName(name.substring(0, sep), name.substring(sep + 1));
		}
		return ObjectName.makeObjectName(type.isGlobal() ? MetaInfo.GLOBAL_NAMESPACE_NAME : getCurNamespaceName(), name);
	}

	/**
	 * The object of that type, namespace and name, or null; the caller must be allowed to read it.
	 */
	public MetaInfo.MetaObject getMetaObject(EntityType type, String namespace, String name)
			throws MetaDataRepositoryException {
		MetaInfo.MetaObject metaObject = mdr().getMetaObjectByName(type, namespace, name, null, authToken);
		// A missing object returns null without any permission check.
		if (metaObject != null) {
			PermissionUtility.checkPermission(metaObject, ObjectPermission.Action.read, authToken, true);
		}
		return metaObject;
	}

	public MetaInfo.MetaObject get(String name, EntityType type) throws MetaDataRepositoryException {
		ObjectName objectName = resolve(name, type);
		return getMetaObject(type, objectName.getNamespace(), objectName.getName());
	}

	/**
	 * The objects of the type that the caller may read.
	 */
	public Set<?> getByEntityType(EntityType type) throws MetaDataRepositoryException {
		Set<MetaInfo.MetaObject> result = new LinkedHashSet<MetaInfo.MetaObject>();
		for (Object obj : mdr().getByEntityType(type, authToken)) {
			MetaInfo.MetaObject metaObject = (MetaInfo.MetaObject) obj;
			// Objects the caller may not read are skipped without error. The set keeps the order
			// the repository returned.
			if (PermissionUtility.checkPermission(metaObject, ObjectPermission.Action.read, authToken, false)) {
				result.add(metaObject);
			}
		}
		return result;
	}

	/**
	 * A new role named "namespace:role" (or "namespace.role") in an existing namespace, not yet
	 * stored; the caller must be allowed to create it.
	 */
	public MetaInfo.Role putRole(String roleName) throws MetaDataRepositoryException {
		ObjectName objectName = resolve(roleName, EntityType.ROLE);
		MetaInfo.Namespace namespace = getNamespace(objectName.getNamespace());
		// An existing role of that name is an error. The new role is returned unstored, so the
		// caller has to put it.
		if (mdr().getMetaObjectByName(EntityType.ROLE, namespace.getName(), objectName.getName(), null, authToken) != null) {
			throw new MetaDataRepositoryException("Role " + namespace.getName() + ":" + objectName.getName() + " already exists");
		}
		MetaInfo.Role role = new MetaInfo.Role();
		role.construct(namespace, objectName.getName());
		PermissionUtility.checkPermission(role, ObjectPermission.Action.create, authToken, true);
		return role;
	}

	/**
	 * Stores the object: a new one when the caller may create it, a stored one (same UUID) when
	 * the caller may update it.
	 */
	public void put(MetaInfo.MetaObject metaObject) throws MetaDataRepositoryException {
		// Whether a stored object has this UUID decides both the permission asked for and create
		// versus update.
		boolean stored = mdr().getMetaObjectByUUID(metaObject.getUuid(), authToken) != null;
		PermissionUtility.checkPermission(metaObject,
				stored ? ObjectPermission.Action.update : ObjectPermission.Action.create, authToken, true);
		if (stored) {
			mdr().updateMetaObject(metaObject, authToken);
		} else {
			mdr().putMetaObject(metaObject, authToken);
		}
	}

	/**
	 * Drops the named object, which the caller must be allowed to drop; a dropped role is also
	 * taken from the users and roles that held it.
	 */
	public List<String> dropObject(String name, EntityType type, DropMetaObject.DropRule dropRule)
			throws MetaDataRepositoryException {
		MetaInfo.MetaObject metaObject = existing(name, type);
		// The object is dropped first; references to a dropped role are removed afterwards.
		List<String> result = DropMetaObject.dropObject(this, metaObject, type, dropRule, true, authToken);
		if (type == EntityType.ROLE) {
			for (Object obj : mdr().getByEntityType(EntityType.USER, authToken)) {
				MetaInfo.User user = (MetaInfo.User) obj;
				if (user.getRoles() != null && user.getRoles().contains(metaObject)) {
					// The role list is copied before the removal, so the list the user object held
					// is not changed in place.
					user.setRoles(new ArrayList<MetaInfo.Role>(user.getRoles()));
					user.getRoles().remove(metaObject);
					mdr().updateMetaObject(user, authToken);
				}
			}
			for (Object obj : mdr().getByEntityType(EntityType.ROLE, authToken)) {
				MetaInfo.Role role = (MetaInfo.Role) obj;
				// Only roles that actually held the dropped role are stored again.
				if (role.roleUUIDs.remove(metaObject.getUuid())) {
					mdr().updateMetaObject(role, authToken);
				}
			}
		}
		return result;
	}

	private MetaInfo.Namespace getNamespace(String name) throws MetaDataRepositoryException {
		// Global matches without regard to case and is never looked up.
		if (MetaInfo.GLOBAL_NAMESPACE_NAME.equalsIgnoreCase(name)) {
			return MetaInfo.GlobalNamespace;
		}
		MetaInfo.Namespace namespace = (MetaInfo.Namespace) mdr().getMetaObjectByName(EntityType.NAMESPACE,
				MetaInfo.GLOBAL_NAMESPACE_NAME, name, null, authToken);
		if (namespace == null) {
			throw new MetaDataRepositoryException("Namespace " + name + " does not exist");
		}
		return namespace;
	}

	/**
	 * Compiles the application or flow again from what it holds: with recompile, every object it
	 * names must still be in the metadata repository; it is then stored again.
	 */
	public void alterAppOrFlow(EntityType type, String name, boolean recompile) throws MetaDataRepositoryException {
		MetaInfo.Flow flow = (MetaInfo.Flow) existing(name, type);
		if (recompile) {
			// Every member is checked before anything is stored, and a dropped member counts as
			// missing.
			for (UUID id : flow.getAllObjects()) {
				MetaInfo.MetaObject member = mdr().getMetaObjectByUUID(id, authToken);
				if (member == null || member.getMetaInfoStatus().isDropped()) {
					throw new MetaDataRepositoryException(type + " " + name + " cannot be recompiled: its object " + id
							+ " no longer exists");
				}
			}
		}
		put(flow);
	}

	private MetaInfo.MetaObject existing(String name, EntityType type) throws MetaDataRepositoryException {
		ObjectName objectName = resolve(name, type);
		MetaInfo.MetaObject metaObject = mdr().getMetaObjectByName(type, objectName.getNamespace(),
				objectName.getName(), null, authToken);
		if (metaObject == null) {
			throw new MetaDataRepositoryException(type + " " + name + " does not exist");
		}
		return metaObject;
	}

	private List<MetaInfo.Role> roles(List<String> roleNames) throws MetaDataRepositoryException {
		List<MetaInfo.Role> roles = new ArrayList<MetaInfo.Role>();
		for (String roleName : roleNames) {
			// Any missing role fails the whole call before anything is changed.
			roles.add((MetaInfo.Role) existing(roleName, EntityType.ROLE));
		}
		return roles;
	}

	/**
	 * Permissions in the "domain:action:objectType:name" form; the caller must hold each one it
	 * hands on.
	 */
	private List<ObjectPermission> grantable(List<String> permissions) throws MetaDataRepositoryException {
		List<ObjectPermission> result = new ArrayList<ObjectPermission>();
		for (String text : permissions) {
			ObjectPermission permission = new ObjectPermission(text);
			// The caller must hold each permission it grants; the first one it lacks aborts the
			// call before any is granted.
			if (!WASecurityManager.get().isAllowed(authToken, permission)) {
				throw new com.alrivo.exception.SecurityException("No permission to grant " + text);
			}
			result.add(permission);
		}
		return result;
	}

	/**
	 * Revoking, unlike granting, does not require the caller to hold the permission.
	 */
	private static List<ObjectPermission> parse(List<String> permissions) {
		List<ObjectPermission> result = new ArrayList<ObjectPermission>();
		for (String text : permissions) {
			result.add(new ObjectPermission(text));
		}
		return result;
	}

	private MetaInfo.MetaObject grantee(String name, EntityType type) throws MetaDataRepositoryException {
		MetaInfo.MetaObject grantee = existing(name, type);
		// Every grant and revoke needs update permission on the user or role being changed.
		PermissionUtility.checkPermission(grantee, ObjectPermission.Action.update, authToken, true);
		return grantee;
	}

	private void changed(MetaInfo.MetaObject grantee, String change) throws MetaDataRepositoryException {
		// Stored before logging, so a failed store is not logged as done.
		mdr().updateMetaObject(grantee, authToken);
		logger.info(change + " " + grantee.getType() + " " + grantee.getFullName()
				+ (currentUsername == null ? "" : " by " + currentUsername));
	}

	public void grantRolesToUser(String userName, List<String> roleNames) throws MetaDataRepositoryException {
		MetaInfo.User user = (MetaInfo.User) grantee(userName, EntityType.USER);
		// The list is copied before changes so the list held before is not modified in place.
		user.setRoles(new ArrayList<MetaInfo.Role>(user.getRoles()));
		List<MetaInfo.Role> granted = roles(roleNames);
		// All permission checks run before any role is added, so a refusal leaves the user
		// unchanged.
		for (MetaInfo.Role role : granted) {
			PermissionUtility.checkPermission(role, ObjectPermission.Action.update, authToken, true);
		}
		for (MetaInfo.Role role : granted) {
			// Roles the user already holds are not added twice.
			if (!user.getRoles().contains(role)) {
				user.getRoles().add(role);
			}
		}
		changed(user, "Granted roles " + roleNames + " to");
	}

	public void revokeRolesFromUser(String userName, List<String> roleNames) throws MetaDataRepositoryException {
		MetaInfo.User user = (MetaInfo.User) grantee(userName, EntityType.USER);
		user.setRoles(new ArrayList<MetaInfo.Role>(user.getRoles()));
		user.getRoles().removeAll(roles(roleNames));
		changed(user, "Revoked roles " + roleNames + " from");
	}

	public void grantRolesToRole(String roleName, List<String> roleNames) throws MetaDataRepositoryException {
		MetaInfo.Role grantee = (MetaInfo.Role) grantee(roleName, EntityType.ROLE);
		List<MetaInfo.Role> granted = roles(roleNames);
		for (MetaInfo.Role role : granted) {
			PermissionUtility.checkPermission(role, ObjectPermission.Action.update, authToken, true);
		}
		for (MetaInfo.Role role : granted) {
			// Granting a role to itself is refused.
			if (role.getUuid().equals(grantee.getUuid())) {
				throw new MetaDataRepositoryException("Role " + grantee.getRole() + " cannot be granted to itself");
			}
			if (!grantee.roleUUIDs.contains(role.getUuid())) {
				grantee.roleUUIDs.add(role.getUuid());
			}
		}
		changed(grantee, "Granted roles " + roleNames + " to");
	}

	public void revokeRolesFromRole(String roleName, List<String> roleNames) throws MetaDataRepositoryException {
		MetaInfo.Role grantee = (MetaInfo.Role) grantee(roleName, EntityType.ROLE);
		for (MetaInfo.Role role : roles(roleNames)) {
			grantee.roleUUIDs.remove(role.getUuid());
		}
		changed(grantee, "Revoked roles " + roleNames + " from");
	}

	public void grantPermissionsToUser(List<String> permissions, String userName) throws MetaDataRepositoryException {
		MetaInfo.User user = (MetaInfo.User) grantee(userName, EntityType.USER);
		user.grantPermissions(grantable(permissions));
		changed(user, "Granted permissions " + permissions + " to");
	}

	public void revokePermissionsFromUser(List<String> permissions, String userName)
			throws MetaDataRepositoryException {
		MetaInfo.User user = (MetaInfo.User) grantee(userName, EntityType.USER);
		user.revokePermissions(parse(permissions));
		changed(user, "Revoked permissions " + permissions + " from");
	}

	public void grantPermissionsToRole(List<String> permissions, String roleName) throws MetaDataRepositoryException {
		MetaInfo.Role role = (MetaInfo.Role) grantee(roleName, EntityType.ROLE);
		role.grantPermissions(grantable(permissions));
		changed(role, "Granted permissions " + permissions + " to");
	}

	public void revokePermissionsFromRole(List<String> permissions, String roleName)
			throws MetaDataRepositoryException {
		MetaInfo.Role role = (MetaInfo.Role) grantee(roleName, EntityType.ROLE);
		role.revokePermissions(parse(permissions));
		changed(role, "Revoked permissions " + permissions + " from");
	}

	/**
	 * Runs a compiled ad-hoc query whose results go to the WAQueue named by the queue type and the
	 * token. Queries run on the query engine, which this build does not hold.
	 */
	public void startAdHocQuery(MetaInfo.Query query, ActionType action, QueueType queueType, AuthToken token) {
		// Always throws; nothing here runs a query.
		throw new UnsupportedOperationException(action + " " + query.getFullName() + " for " + queueType
				+ ": ad-hoc queries run on the query engine, which this build does not hold");
	}

	/**
	 * Ends an ad-hoc query: nothing of it runs here, so its meta object is dropped.
	 */
	public void stopAndDropAdHocQuery(MetaInfo.Query query, ActionType action, QueueType queueType, AuthToken token)
			throws MetaDataRepositoryException {
		// Only the meta object is removed; there is no running query here to stop.
		MetadataRepository.getINSTANCE().removeListOfUUIDs(Collections.singletonList(query.getUuid()));
	}
}
