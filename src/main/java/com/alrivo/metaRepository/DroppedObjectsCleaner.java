/*
 * Runnable pass over one entity type's metadata objects that permanently removes each dropped
 * object that no live dependent still needs. An object qualifies when every reverse dependency is
 * dropped, missing, or is the application containing it. Qualifying objects are taken out of
 * MDCache's UUID-to-URL map and the version manager, then removed from the repository in one
 * batch. Callers can read getFoundInconsistency afterwards to learn whether anything was selected
 * for removal.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo.Flow;
import com.alrivo.runtime.meta.MetaInfo.MetaObject;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DroppedObjectsCleaner implements Runnable {

	private static final Logger logger = LogManager.getLogger(DroppedObjectsCleaner.class);

	private List<MetaObject> metaObjects;

	private EntityType entityType;

	/**
	 * Set to true as soon as run has found at least one object to remove, before the removals
	 * themselves happen.
	 */
	private boolean foundInconsistency;

	public DroppedObjectsCleaner(List<MetaObject> metaObjects, EntityType entityType) {
		this.metaObjects = metaObjects;
		this.entityType = entityType;
		this.foundInconsistency = false;
	}

	@Override
	public void run() {
		try {
			List<UUID> uuidsToRemove = new ArrayList<>();
			for (MetaObject metaObject : metaObjects) {
				// Null entries are logged and skipped rather than aborting the pass.
				if (metaObject != null) {
					if (metaObject.getMetaInfoStatus().isDropped() && isEveryReverseObjectDependencyDropped(metaObject,
							WASecurityManager.get().getTOKEN())) {
						logger.info(
								"Permanently deleting independent MetaObject with UUID: {} and full name: {} from MDR",
								metaObject.getUuid(), metaObject.getFullName());
						uuidsToRemove.add(metaObject.getUuid());
					}
				} else {
					logger.warn("Meta Object was null when iterating through {} objects for deleting independent objects.", entityType);
				}
			}
			if (!uuidsToRemove.isEmpty()) {
				foundInconsistency = true;
			}
			if (uuidsToRemove.size() > 0) {
				for (int i = 0; i < uuidsToRemove.size(); ++i) {
					// The object is fetched again by UUID so its cache entry and version can be
					// removed before the batch delete.
					MetaObject metaObject = MetadataRepository.getINSTANCE().getMetaObjectOfAnyDroppedStatusByUUID(uuidsToRemove.get(i), WASecurityManager.get().getTOKEN());
					MDCache.getInstance().getUuidToURL().remove(metaObject.getUuid());
					VersionManager.getInstance().removeVersion(metaObject.getType(), metaObject.getNsName(), metaObject.getName(), metaObject.version);
				}
				MetadataRepository.getINSTANCE().removeListOfUUIDs(uuidsToRemove);
			}
 		} catch (MetaDataRepositoryException e) {
			logger.error(e);
		}
	}

	private static boolean isEveryReverseObjectDependencyDropped(MetaObject metaObject, AuthToken authToken) throws MetaDataRepositoryException {
		if(!metaObject.getMetaInfoStatus().isDropped()) {
			return false;
		}
		Set<MetaObject> reverseDependencyMetaObjects = new LinkedHashSet<>();
		// A missing UUID adds null to the set; the check below skips nulls, so a missing dependent
		// does not block deletion.
		for(UUID reverseDependencyUUID : metaObject.getReverseIndexObjectDependencies()) {
			reverseDependencyMetaObjects.add(MetadataRepository.getINSTANCE().getMetaObjectOfAnyDroppedStatusByUUID(reverseDependencyUUID, authToken));
		}
		UUID curAppUUID = null;
		Flow curApp = getCurrentApp(metaObject, reverseDependencyMetaObjects);
		if(curApp != null) {
			curAppUUID = curApp.getUuid();
		}
		// Example: a dropped stream whose reverse dependencies are its live containing application
		// and a dropped query still qualifies; if the query were live, this returns false.
		for(MetaObject reverseDependencyMetaObject : reverseDependencyMetaObjects) {
			if(reverseDependencyMetaObject != null && !reverseDependencyMetaObject.getUuid().equals(curAppUUID) && !reverseDependencyMetaObject.getMetaInfoStatus().isDropped()) {
				logger.info("Meta Object with UUID: {} and full name: {} is not independent. Meta Object with full name: {} still has dependency on it.", metaObject.getUuid(), metaObject.getFullName(), reverseDependencyMetaObject.getFullName());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Finds the application an object belongs to. That is the object itself if it is an
	 * application, or the only application among its reverse dependencies. When there are several,
	 * it is the first whose getAllObjects lists the object's UUID. Otherwise the result is null.
	 */
	private static Flow getCurrentApp(MetaObject metaObject, Set<MetaObject> reverseDependencyMetaObjects) throws MetaDataRepositoryException {
		if(metaObject == null) {
			return null;
		}
		if(metaObject.type.equals(EntityType.APPLICATION)) {
			return (Flow) metaObject;
		}
		if(!metaObject.type.canBePartOfApp()) {
			return null;
		}
		// Collect the applications among the reverse dependencies
		List<Flow> appObjects = new ArrayList<>();
		for(MetaObject appMetaObject : reverseDependencyMetaObjects) {
			// Lookups of reverse dependencies may have returned null
			if(appMetaObject != null && appMetaObject.type == EntityType.APPLICATION) {
				appObjects.add((Flow) appMetaObject);
			}
		}
		if(appObjects.isEmpty()) {
			return null;
		}
		if(appObjects.size() == 1) {
			return appObjects.get(0);
		}
		// Have to go into sub flows to verify component
		System.out.println("Have to go into sub flows to verify component for getting Current App.");
		for(Flow flow : appObjects) {
			for(UUID componentUUID : flow.getAllObjects()) {
				if(metaObject.getUuid().equals(componentUUID)) {
					return flow;
				}
			}
		}
		return null;
	}

	public boolean getFoundInconsistency() {
		return foundInconsistency;
	}
	
}
