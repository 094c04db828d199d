package com.alrivo.utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.meta.Constants;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

/**
 * Helpers for "namespace.name" object names.
 */
public class Utility {

	private static final Logger logger = LogManager.getLogger(Utility.class);

	private static final String ADMIN_ROLE = "admin";

	/**
	 * The name part of "namespace.name", or the whole text when it has no namespace.
	 */
	public static String splitName(String fullName) {
		if (fullName == null) {
			return null;
		}
		int dot = fullName.lastIndexOf('.');
		return dot < 0 ? fullName : fullName.substring(dot + 1);
	}

	/**
	 * The namespace part of "namespace.name", or null when the text has no namespace.
	 */
	public static String splitDomain(String fullName) {
		if (fullName == null) {
			return null;
		}
		int dot = fullName.lastIndexOf('.');
		return dot < 0 ? null : fullName.substring(0, dot);
	}

	public static String convertToFullName(String namespace, String name) {
		return namespace == null || namespace.isEmpty() ? name : namespace + "." + name;
	}

	/**
	 * A role name in the "namespace:role" form; "namespace.role" is converted, other text is
	 * returned as given.
	 */
	public static String convertStringToRoleFormat(String roleName) {
		if (roleName == null || roleName.indexOf(':') >= 0) {
			return roleName;
		}
		int dot = roleName.indexOf('.');
		return dot < 0 ? roleName : roleName.substring(0, dot) + ":" + roleName.substring(dot + 1);
	}

	public static List<String> convertStringToRoleFormat(List<String> roleNames) {
		List<String> result = new ArrayList<String>();
		for (String roleName : roleNames) {
			result.add(convertStringToRoleFormat(roleName));
		}
		return result;
	}

	/**
	 * The given objects without those of the platform's own "System$..." namespaces.
	 */
	public static <T extends MetaInfo.MetaObject> Set<T> removeInternalApplications(Set<T> objects) {
		if (objects == null) {
			return null;
		}
		Set<T> result = new LinkedHashSet<T>();
		for (T object : objects) {
			if (object == null || object.getNsName() == null || !object.getNsName().startsWith("System$")) {
				result.add(object);
			}
		}
		return result;
	}

	/**
	 * The stores of the set that are WActionStores, exception stores left out.
	 */
	public static Set<MetaInfo.WActionStore> removeExceptionsStores(Set<MetaInfo.WActionStore> stores) {
		return filterStores(stores, false);
	}

	/**
	 * The stores of the set that are exception stores.
	 */
	public static Set<MetaInfo.WActionStore> removeWActionStores(Set<MetaInfo.WActionStore> stores) {
		return filterStores(stores, true);
	}

	private static Set<MetaInfo.WActionStore> filterStores(Set<MetaInfo.WActionStore> stores, boolean exceptionStores) {
		Set<MetaInfo.WActionStore> result = new LinkedHashSet<MetaInfo.WActionStore>();
		if (stores == null) {
			return result;
		}
		for (Iterator<MetaInfo.WActionStore> it = stores.iterator(); it.hasNext();) {
			MetaInfo.WActionStore store = it.next();
			boolean isExceptionStore = store.getProperties() != null
					&& Boolean.TRUE.equals(store.getProperties().get(Constants.ISEXCEPTIONSTORE));
			if (isExceptionStore == exceptionStores) {
				result.add(store);
			}
		}
		return result;
	}

	/**
	 * True when the user of the context holds the Global admin role, directly or through the
	 * roles its roles inherit.
	 */
	public static boolean checkGlobalAdminRoleForUser(Context context) {
		try {
			WASecurityManager securityManager = WASecurityManager.get();
			if (securityManager.getTOKEN().equals(context.getAuthToken())) {
				return true;
			}
			MetaInfo.User user = securityManager.getAuthenticatedUser(context.getAuthToken());
			if (user == null) {
				return false;
			}
			List<MetaInfo.Role> pending = new ArrayList<MetaInfo.Role>(user.getRoles());
			Set<UUID> seen = new HashSet<UUID>();
			while (!pending.isEmpty()) {
				MetaInfo.Role role = pending.remove(pending.size() - 1);
				if (role == null || !seen.add(role.getUuid())) {
					continue;
				}
				MetaInfo.MetaObject current = MetadataRepository.getINSTANCE().getMetaObjectByUUID(role.getUuid(),
						securityManager.getTOKEN());
				if (current instanceof MetaInfo.Role) {
					role = (MetaInfo.Role) current;
				}
				if (ADMIN_ROLE.equalsIgnoreCase(role.getRoleName())
						&& MetaInfo.GLOBAL_NAMESPACE_NAME.equalsIgnoreCase(role.getDomain())) {
					return true;
				}
				if (role.roleUUIDs != null) {
					for (UUID uuid : role.roleUUIDs) {
						MetaInfo.MetaObject parent = MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid,
								securityManager.getTOKEN());
						if (parent instanceof MetaInfo.Role) {
							pending.add((MetaInfo.Role) parent);
						}
					}
				}
			}
		} catch (MetaDataRepositoryException e) {
			logger.warn("Cannot read the roles of the current user: " + e.getMessage());
		}
		return false;
	}
}
