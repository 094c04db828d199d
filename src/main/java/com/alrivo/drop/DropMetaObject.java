package com.alrivo.drop;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.ObjectPermission;
import com.alrivo.uuid.AuthToken;

/**
 * Drops meta objects: the object is marked dropped in the metadata repository, so it is no longer
 * found by name while its UUID stays resolvable for the objects that referred to it. The adapter of a
 * dropped source or target takes the drop on a server, and the metering store of the servers keeps a
 * dropped application or component as dropped.
 */
public class DropMetaObject {

	private static final Logger logger = LogManager.getLogger(DropMetaObject.class);

	/**
	 * How far a drop reaches. NONE drops only the named object.
	 */
	public enum DropRule {
		NONE
	}

	/**
	 * Drops an object of any type, taking the type from the object itself and checking the drop
	 * permission of the token.
	 */
	public static class DropDefault {

		public static List<String> drop(Context context, MetaInfo.MetaObject metaObject, DropRule dropRule,
				AuthToken token) throws MetaDataRepositoryException {
			if (metaObject == null) {
				throw new MetaDataRepositoryException("Cannot drop an object that does not exist");
			}
			// The type comes from the object, so the type check in dropObject always passes here.
			return dropObject(context, metaObject, metaObject.getType(), dropRule, true, token);
		}
	}

	/**
	 * Drops a type, checking the drop permission of the token.
	 */
	public static class DropType {

		public static List<String> drop(Context context, MetaInfo.MetaObject metaObject, DropRule dropRule,
				AuthToken token) throws MetaDataRepositoryException {
			// An object that is not a TYPE is refused by dropObject.
			return dropObject(context, metaObject, EntityType.TYPE, dropRule, true, token);
		}
	}

	/**
	 * Drops the object, which must be of the given type. With checkPermission the token must hold
	 * the drop permission on it. Returns the lines reported to the user.
	 */
	public static List<String> dropObject(Context context, MetaInfo.MetaObject metaObject, EntityType type,
			DropRule dropRule, boolean checkPermission, AuthToken token) throws MetaDataRepositoryException {
		if (metaObject == null) {
			throw new MetaDataRepositoryException("Cannot drop a " + type + " that does not exist");
		}
		// The type must match exactly; the object's type is not converted.
		if (metaObject.getType() != type) {
			throw new MetaDataRepositoryException(metaObject.getFullName() + " is a " + metaObject.getType()
					+ ", not a " + type);
		}
		if (checkPermission) {
			// Permission is checked before the already-dropped test, so a token without drop
			// permission fails even on a dropped object.
			PermissionUtility.checkPermission(metaObject, ObjectPermission.Action.drop, token, true);
		}
		List<String> result = new ArrayList<String>();
		// Dropping twice is not an error. It only reports, and skips the repository update, the
		// adapter and metering.
		if (metaObject.getMetaInfoStatus().isDropped()) {
			result.add(type + " " + metaObject.getFullName() + " is already dropped");
			return result;
		}
		// The object stays in the repository, marked dropped rather than removed.
		metaObject.getMetaInfoStatus().setDropped(true);
		MetadataRepository.getINSTANCE().updateMetaObject(metaObject, token);
		logger.info("Dropped {} {} ({})", type, metaObject.getFullName(), metaObject.getUuid());
		result.add(type + " " + metaObject.getFullName() + " dropped successfully");
		// Only sources and targets have an adapter to tell.
		RemoteCall<?> onDrop = metaObject instanceof MetaInfo.Source ? new DeleteSource((MetaInfo.Source) metaObject, false)
				: metaObject instanceof MetaInfo.Target ? new DeleteTarget((MetaInfo.Target) metaObject, false) : null;
		if (onDrop != null) {
			// A RuntimeException from the adapter is logged, not rethrown. The stored drop stands,
			// and the result then lacks the adapter's line.
			try {
				result.add(String.valueOf(DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), onDrop)));
			} catch (RuntimeException e) {
				logger.warn("The adapter of {} did not take the drop: {}", metaObject.getFullName(), e.getMessage());
			}
		}
		// Metering is updated only for applications and components that can be part of one, and
		// only when this process is a client member or runs a server. A failure here propagates
		// after the drop is already stored.
		if ((type == EntityType.APPLICATION || type.canBePartOfApp())
				&& (HazelcastSingleton.isClientMember() || Server.getServer() != null)) {
			DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new MeteringDb.RemoteDropComponent(metaObject.getUuid()));
		}
		return result;
	}
}
