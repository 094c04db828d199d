/*
 * Decides whether a token may perform an action on a meta object, building an ObjectPermission
 * from the object's namespace, name and type. The UUID form first resolves the object with the
 * security manager's own token, not the caller's, then defers to the object form.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

public class PermissionUtility {

	public static ObjectPermission.ObjectType getPermissionObjectType(EntityType type) {
		if (type == null || type == EntityType.UNKNOWN) {
			return null;
		}
		// The permission type is the entity type's name in lower case, so APPLICATION becomes
		// application. valueOf throws IllegalArgumentException when ObjectType has no such
		// constant.
		return ObjectPermission.ObjectType.valueOf(type.name().toLowerCase());
	}

	public static boolean checkPermission(MetaInfo.MetaObject metaObject, ObjectPermission.Action action,
			AuthToken token, boolean throwIfDenied) throws MetaDataRepositoryException {
		ObjectPermission permission = new ObjectPermission(metaObject.getNsName(), action,
				getPermissionObjectType(metaObject.getType()), metaObject.getName());
		boolean allowed = WASecurityManager.get().isAllowed(token, permission);
		if (!allowed && throwIfDenied) {
			throw new com.alrivo.exception.SecurityException("No permission to " + action + " " + metaObject.getType()
					+ " " + metaObject.getFullName());
		}
		return allowed;
	}

	public static boolean checkPermission(UUID objectId, ObjectPermission.Action action, AuthToken token,
			boolean throwIfDenied) throws MetaDataRepositoryException {
		MetaInfo.MetaObject metaObject = MetadataRepository.getINSTANCE().getMetaObjectByUUID(objectId,
				WASecurityManager.get().getTOKEN());
		// A missing or dropped object counts as denied; it throws only when throwIfDenied is set.
		if (metaObject == null) {
			if (throwIfDenied) {
				throw new com.alrivo.exception.SecurityException("No object with id " + objectId);
			}
			return false;
		}
		return checkPermission(metaObject, action, token, throwIfDenied);
	}
}
