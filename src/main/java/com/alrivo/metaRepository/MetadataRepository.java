/*
 * Serves reads and writes of meta objects for the cluster from a Hazelcast-backed cache that is
 * filled from the database. Each public repository method first checks whether this JVM is a
 * Hazelcast client member. If it is, the method packs its arguments into a RepositoryCall, and
 * remote() runs it on another member through DistributedExecutionManager, where the same method
 * does the work locally. On a server member, initialize() loads every stored object once for the
 * cluster, and ensureInitialized() runs it again when the Hazelcast instance changes. Reads fall
 * back to MetaDataDBOps on a cache miss and cache what they find; writes go to the database first,
 * then into MDCache and VersionManager through cacheObject().
 */
package com.alrivo.metaRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.upgrade.runtime.Utility.UpgradeUtility;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicate;

/**
 * The metadata repository of the cluster. Meta objects are cached in Hazelcast maps (MDCache,
 * VersionManager) and every change is written through to the database (MetaDataDBOps). On a
 * Hazelcast client member every call runs on a server member.
 */
public class MetadataRepository implements MDRepository {

	private static final Logger logger = LogManager.getLogger(MetadataRepository.class);

	/**
	 * A cluster-wide map whose LOADED entry records that some server member has filled the cache.
	 * The same key also serves as the lock that serializes loading.
	 */
	private static final String STATE_MAP = "#metadataRepositoryState";
	private static final String LOADED = "loaded";

	/**
	 * Eager singleton; the private constructor keeps it the only instance in the JVM.
	 */
	private static final MetadataRepository INSTANCE = new MetadataRepository();

	/**
	 * The Hazelcast instance the last successful initialize() ran against. It is volatile so that
	 * ensureInitialized() can read it without taking the lock of the synchronized initialize().
	 */
	private volatile HazelcastInstance initializedWith;

	private MetadataRepository() {
	}

	public static MetadataRepository getINSTANCE() {
		return INSTANCE;
	}

	/**
	 * Fills the cluster cache from the database, unless another member has done so already (the
	 * upgrade tool always reloads).
	 */
	public synchronized void initialize() throws MetaDataRepositoryException {
		// A client member keeps no cache of its own, because every call it makes is sent to
		// another member, so there is nothing to load here.
		if (HazelcastSingleton.isClientMember()) {
			return;
		}
		MDCache cache = MDCache.getInstance();
		VersionManager versionManager = VersionManager.getInstance();
		// The maps are set up on every call, before the LOADED check, so this member can use them
		// even when another member has already loaded the data.
		cache.initMaps();
		versionManager.initMaps();
		HazelcastInstance hz = HazelcastSingleton.get();
		IMap<String, Boolean> state = hz.getMap(STATE_MAP);
		// Locking the key serializes loading across members. A second member starting at the same
		// time waits here, then finds LOADED true and skips the reload.
		state.lock(LOADED);
		try {
			// A reload happens when an upgrade is running or when no member has loaded yet.
			// Clearing first drops stale entries, so the cache ends up holding what the database
			// holds.
			if (UpgradeUtility.isUpgrading || !Boolean.TRUE.equals(state.get(LOADED))) {
				cache.clear();
				versionManager.clear();
				List<MetaInfo.MetaObject> all = MetaDataDBOps.getInstance().getAll();
				for (MetaInfo.MetaObject metaObject : all) {
					cacheObject(metaObject);
				}
				// LOADED is set only after every object is cached. If getAll() or caching throws,
				// the flag stays unset and the next member to initialize tries again; the finally
				// block still releases the lock.
				state.put(LOADED, Boolean.TRUE);
				logger.info("Loaded " + all.size() + " meta objects from the metadata repository");
			}
		} finally {
			state.unlock(LOADED);
		}
		// This is recorded only after the load succeeds. A failure above leaves the field as it
		// was, so the next ensureInitialized() tries again.
		initializedWith = hz;
	}

	/**
	 * A non-negative version fetches exactly that version, and a dropped one comes back as null. A
	 * null or negative version walks VersionManager's versions and returns the first one that
	 * exists and is not dropped.
	 */
	@Override
	public MetaInfo.MetaObject getMetaObjectByName(EntityType type, String namespace, String name, Integer version,
			AuthToken token) throws MetaDataRepositoryException {
		if (HazelcastSingleton.isClientMember()) {
			return (MetaInfo.MetaObject) remote(Op.BY_NAME, type, namespace, name, version, token);
		}
		MDConstants.checkNullParams("Cannot get a meta object by name without type, namespace and name ", type,
				namespace, name);
		ensureInitialized();
		if (version != null && version >= 0) {
			MetaInfo.MetaObject metaObject = findVersion(type, namespace, name, version);
			return metaObject == null || metaObject.getMetaInfoStatus().isDropped() ? null : metaObject;
		}
		// The versions are tried in the order getVersions yields them. For example, if it yields
		// 3, 2, 1 and version 3 is dropped, version 2 is returned.
		for (Integer v : VersionManager.getInstance().getVersions(type, namespace, name)) {
			MetaInfo.MetaObject metaObject = findVersion(type, namespace, name, v);
			if (metaObject != null && !metaObject.getMetaInfoStatus().isDropped()) {
				return metaObject;
			}
		}
		return null;
	}

	/**
	 * This is the same look-up as getMetaObjectOfAnyDroppedStatusByUUID, with a dropped object
	 * hidden as null. On a client the remote call returns the object whatever its status, and this
	 * filter then runs locally.
	 */
	@Override
	public MetaInfo.MetaObject getMetaObjectByUUID(UUID uuid, AuthToken token) throws MetaDataRepositoryException {
		MetaInfo.MetaObject metaObject = getMetaObjectOfAnyDroppedStatusByUUID(uuid, token);
		return metaObject == null || metaObject.getMetaInfoStatus().isDropped() ? null : metaObject;
	}

	/**
	 * Looks in the cache first and the database second. An object found in the database is cached
	 * together with its version, so the next look-up stays in memory.
	 */
	public MetaInfo.MetaObject getMetaObjectOfAnyDroppedStatusByUUID(UUID uuid, AuthToken token)
			throws MetaDataRepositoryException {
		if (HazelcastSingleton.isClientMember()) {
			return (MetaInfo.MetaObject) remote(Op.BY_UUID, uuid, token);
		}
		MDConstants.checkNullParams("Cannot get a meta object by UUID without the UUID ", uuid);
		ensureInitialized();
		MetaInfo.MetaObject metaObject = MDCache.getInstance().get(uuid);
		if (metaObject == null) {
			// Only the UUID and the BY_UUID mode are passed; the other key parts are left null for
			// this mode.
			metaObject = (MetaInfo.MetaObject) MetaDataDBOps.getInstance().get(null, uuid, null, null, null,
					MDConstants.typeOfGet.BY_UUID);
			if (metaObject != null) {
				cacheObject(metaObject);
			}
		}
		return metaObject;
	}

	@Override
	public Set<?> getByEntityType(EntityType type, AuthToken token) throws MetaDataRepositoryException {
		return getByType(type, false, token);
	}

	/**
	 * Copies the type set into a list. The unchecked cast treats every APPLICATION object as a
	 * MetaInfo.Flow.
	 */
	@SuppressWarnings("unchecked")
	public List<MetaInfo.Flow> getAllApplications(AuthToken token) throws MetaDataRepositoryException {
		return new ArrayList<MetaInfo.Flow>((Set<MetaInfo.Flow>) getByEntityType(EntityType.APPLICATION, token));
	}

	/**
	 * The server or agent of the given name ("Global.name" is accepted), or null.
	 */
	public MetaInfo.MetaObject getServer(String name, AuthToken token) throws MetaDataRepositoryException {
		if (name == null) {
			return null;
		}
		String serverName = name;
		String prefix = MetaInfo.GLOBAL_NAMESPACE_NAME + ".";
		// The prefix test ignores case, so "global.s1" and "Global.s1" both become "s1". A name
		// without the prefix is used as given, and only the global namespace is searched.
		if (serverName.regionMatches(true, 0, prefix, 0, prefix.length())) {
			serverName = serverName.substring(prefix.length());
		}
		return getMetaObjectByName(EntityType.SERVER, MetaInfo.GLOBAL_NAMESPACE_NAME, serverName, null, token);
	}

	/**
	 * The objects of the type, not dropped, in the namespace.
	 */
	public Set<?> getByEntityTypeInNameSpace(EntityType type, String nsName, AuthToken token)
			throws MetaDataRepositoryException {
		// The LinkedHashSet keeps the order getByType produced. The namespace match ignores case,
		// and objects with no namespace are skipped; a null nsName argument matches nothing.
		Set<MetaInfo.MetaObject> result = new LinkedHashSet<MetaInfo.MetaObject>();
		for (MetaInfo.MetaObject obj : getByType(type, false, token)) {
			if (obj.getNsName() != null && obj.getNsName().equalsIgnoreCase(nsName)) {
				result.add(obj);
			}
		}
		return result;
	}

	public Set<MetaInfo.MetaObject> getMetaObjectsOfAnyDroppedStatusByEntityType(EntityType type, AuthToken token)
			throws MetaDataRepositoryException {
		return getByType(type, true, token);
	}

	@SuppressWarnings("unchecked")
	private Set<MetaInfo.MetaObject> getByType(EntityType type, boolean anyDroppedStatus, AuthToken token)
			throws MetaDataRepositoryException {
		if (HazelcastSingleton.isClientMember()) {
			// The flag picks the remote operation, so the server applies the same dropped filter.
			return (Set<MetaInfo.MetaObject>) remote(anyDroppedStatus ? Op.BY_TYPE_ANY_STATUS : Op.BY_TYPE, type, token);
		}
		MDConstants.checkNullParams("Cannot get meta objects without the type ", type);
		ensureInitialized();
		Set<MetaInfo.MetaObject> result = new LinkedHashSet<MetaInfo.MetaObject>();
		// The predicate is evaluated against the distributed map, so TypePredicate is
		// Serializable. The values are copied into a new LinkedHashSet, which gives the caller a
		// local set of its own.
		result.addAll(MDCache.getInstance().getUuidToMetaObject().values(new TypePredicate(type, anyDroppedStatus)));
		return result;
	}

	/**
	 * Adds a new meta object as the next version of its name. An object with the UUID of a
	 * stored one replaces it; a name that has a version that is not dropped is refused.
	 */
	@Override
	public void putMetaObject(MetaInfo.MetaObject metaObject, AuthToken token) throws MetaDataRepositoryException {
		if (HazelcastSingleton.isClientMember()) {
			// The server assigns the version, so the object sent back is the stored copy. Only its
			// version is copied onto the caller's object, and the caller keeps its own reference.
			MetaInfo.MetaObject stored = (MetaInfo.MetaObject) remote(Op.PUT, metaObject, token);
			metaObject.version = stored.version;
			return;
		}
		MDConstants.checkNullParams("Cannot put a meta object without it ", metaObject);
		MDConstants.checkNullParams("Cannot put a meta object without its UUID, type, namespace and name ",
				metaObject.getUuid(), metaObject.getType(), metaObject.getNsName(), metaObject.getName());
		ensureInitialized();
		// A UUID that is already stored, even for a dropped object, turns the put into an update,
		// which keeps whatever version the object already carries.
		if (getMetaObjectOfAnyDroppedStatusByUUID(metaObject.getUuid(), token) != null) {
			updateMetaObject(metaObject, token);
			return;
		}
		VersionManager versionManager = VersionManager.getInstance();
		EntityType type = metaObject.getType();
		String namespace = metaObject.getNsName();
		String name = metaObject.getName();
		// The existence check, the version choice, the store and the caching all run while this
		// name is locked. The unlock runs in finally, including when the name already exists.
		versionManager.lock(type, namespace, name);
		try {
			// Only a version that is not dropped counts as existing. A name whose versions are all
			// dropped gets the next version from VersionManager.
			MetaInfo.MetaObject existing = getMetaObjectByName(type, namespace, name, null, token);
			if (existing != null) {
				throw new MetaDataRepositoryException(type + " " + namespace + "." + name + " already exists");
			}
			metaObject.version = versionManager.getNextVersion(type, namespace, name);
			// The database is written first and the cache second. If store throws, nothing is
			// cached and no version is recorded.
			MetaDataDBOps.getInstance().store(metaObject);
			cacheObject(metaObject);
		} finally {
			versionManager.unlock(type, namespace, name);
		}
	}

	/**
	 * Replaces the stored meta object that has the same UUID.
	 */
	public void updateMetaObject(MetaInfo.MetaObject metaObject, AuthToken token) throws MetaDataRepositoryException {
		if (HazelcastSingleton.isClientMember()) {
			remote(Op.UPDATE, metaObject, token);
			return;
		}
		MDConstants.checkNullParams("Cannot update a meta object without it ", metaObject);
		MDConstants.checkNullParams("Cannot update a meta object without its UUID, type, namespace and name ",
				metaObject.getUuid(), metaObject.getType(), metaObject.getNsName(), metaObject.getName());
		// The object is stored as given, with its own version; the stored copy is needed only to
		// compare cache keys.
		MetaInfo.MetaObject stored = getMetaObjectOfAnyDroppedStatusByUUID(metaObject.getUuid(), token);
		if (stored == null) {
			throw new MetaDataRepositoryException("Cannot update " + metaObject.getFQN() + ": no meta object with UUID "
					+ metaObject.getUuid());
		}
		MetaDataDBOps.getInstance().store(metaObject);
		// When the key makeURL derives from the stored object differs from the key of the new one,
		// the old version entry is removed before the new object is cached. This stops name
		// look-ups from finding the old key.
		if (!MDCache.makeURL(stored).equals(MDCache.makeURL(metaObject))) {
			VersionManager.getInstance().removeVersion(stored.getType(), stored.getNsName(), stored.getName(),
					stored.version);
		}
		cacheObject(metaObject);
	}

	/**
	 * Deletes the meta objects from the database and the cache for good.
	 */
	public void removeListOfUUIDs(List<UUID> uuids) throws MetaDataRepositoryException {
		if (HazelcastSingleton.isClientMember()) {
			// The UUIDs are copied into an ArrayList, so the server receives a plain list whatever
			// List implementation the caller passed.
			remote(Op.REMOVE, new ArrayList<UUID>(uuids));
			return;
		}
		MDConstants.checkNullParams("Cannot remove meta objects without their UUIDs ", uuids);
		ensureInitialized();
		for (UUID uuid : uuids) {
			// Null entries are skipped rather than failing the whole batch.
			if (uuid == null) {
				continue;
			}
			// The object is looked up before the database delete, because its type, name and
			// version are needed afterwards to clear MDCache and VersionManager. The database
			// delete runs even when no object was found.
			MetaInfo.MetaObject metaObject = getMetaObjectOfAnyDroppedStatusByUUID(uuid, null);
			MetaDataDBOps.getInstance().remove(null, uuid, null, null, null, MDConstants.typeOfRemove.BY_UUID);
			if (metaObject != null) {
				MDCache.getInstance().remove(metaObject);
				VersionManager.getInstance().removeVersion(metaObject.getType(), metaObject.getNsName(),
						metaObject.getName(), metaObject.version);
			}
		}
	}

	public SecurityInfo getSecurityInfoByUUID(UUID uuid, AuthToken token) throws MetaDataRepositoryException {
		if (HazelcastSingleton.isClientMember()) {
			return (SecurityInfo) remote(Op.GET_SECURITY_INFO, uuid, token);
		}
		MDConstants.checkNullParams("Cannot get security info without the UUID ", uuid);
		// Security info is read straight from the database; this class does not cache it.
		return MetaDataDBOps.getInstance().getSecurityInfoByUUID(uuid);
	}

	/**
	 * Stores the salt of the object with the given UUID.
	 */
	public void putSecurityInfo(UUID uuid, byte[] salt, AuthToken token) throws MetaDataRepositoryException {
		if (HazelcastSingleton.isClientMember()) {
			remote(Op.PUT_SECURITY_INFO, uuid, salt, token);
			return;
		}
		MDConstants.checkNullParams("Cannot put security info without the UUID ", uuid);
		// The salt is stored with the last two fields null. A false result from storeSecurityInfo
		// becomes an exception.
		if (!MetaDataDBOps.getInstance().storeSecurityInfo(new SecurityInfo(uuid, salt, null, null))) {
			throw new MetaDataRepositoryException("Cannot store the security info of " + uuid);
		}
	}

	private void ensureInitialized() throws MetaDataRepositoryException {
		// Reloads when nothing has been loaded yet, or when HazelcastSingleton.get() now returns a
		// different instance than the one loaded with; the comparison is by identity.
		if (initializedWith == null || initializedWith != HazelcastSingleton.get()) {
			initialize();
		}
	}

	/**
	 * Every cache write goes through here, so MDCache and VersionManager stay in step. An object
	 * cached without its version entry would be missed by name look-ups that give no version.
	 */
	private void cacheObject(MetaInfo.MetaObject metaObject) {
		MDCache.getInstance().put(metaObject);
		VersionManager.getInstance().addVersion(metaObject.getType(), metaObject.getNsName(), metaObject.getName(),
				metaObject.version);
	}

	/**
	 * Resolves name and version to a UUID through MDCache's URL index, then the UUID to the
	 * object. If either step misses, the database is asked by type, namespace, name and version
	 * (widened to long), and a hit is cached. Dropped objects are returned, and callers filter
	 * them.
	 */
	private MetaInfo.MetaObject findVersion(EntityType type, String namespace, String name, int version)
			throws MetaDataRepositoryException {
		MDCache cache = MDCache.getInstance();
		UUID uuid = cache.getUUID(MDCache.makeURL(type, namespace, name, version));
		MetaInfo.MetaObject metaObject = uuid == null ? null : cache.get(uuid);
		if (metaObject == null) {
			metaObject = (MetaInfo.MetaObject) MetaDataDBOps.getInstance().get(type, null, namespace, name,
					(long) version, MDConstants.typeOfGet.BY_NAME);
			if (metaObject != null) {
				cacheObject(metaObject);
			}
		}
		return metaObject;
	}

	/**
	 * There is one constant per remotely callable method. RepositoryCall.call() maps each constant
	 * back to that method, using the argument order its caller passed.
	 */
	private enum Op {
		BY_NAME, BY_UUID, BY_TYPE, BY_TYPE_ANY_STATUS, PUT, UPDATE, REMOVE, GET_SECURITY_INFO, PUT_SECURITY_INFO
	}

	/**
	 * When the RuntimeException from execOnAny has a MetaDataRepositoryException as its cause,
	 * that cause is rethrown. Client callers therefore see the same checked exception a server
	 * member would throw; any other failure is rethrown as it came.
	 */
	private static Object remote(Op op, Object... args) throws MetaDataRepositoryException {
		HazelcastInstance hz = HazelcastSingleton.get();
		try {
			return DistributedExecutionManager.execOnAny(hz, new RepositoryCall(op, args));
		} catch (RuntimeException e) {
			if (e.getCause() instanceof MetaDataRepositoryException) {
				throw (MetaDataRepositoryException) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * A repository call made on a client member, run by the repository of a server member.
	 */
	private static class RepositoryCall implements RemoteCall<Object> {
		private static final long serialVersionUID = 3165250113780536425L;

		private final Op op;
		/**
		 * The arguments are in the exact order the matching case below casts them. Changing a
		 * caller's argument list requires the same change there.
		 */
		private final Object[] args;

		RepositoryCall(Op op, Object[] args) {
			this.op = op;
			this.args = args;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object call() throws Exception {
			// Each method called here checks isClientMember() again; on a server member it does
			// the work locally.
			MetadataRepository mdr = MetadataRepository.getINSTANCE();
			switch (op) {
			case BY_NAME:
				return mdr.getMetaObjectByName((EntityType) args[0], (String) args[1], (String) args[2],
						(Integer) args[3], (AuthToken) args[4]);
			case BY_UUID:
				return mdr.getMetaObjectOfAnyDroppedStatusByUUID((UUID) args[0], (AuthToken) args[1]);
			case BY_TYPE:
				// The result is copied into a new LinkedHashSet, so an ordered set is sent back.
				return new LinkedHashSet<Object>(mdr.getByEntityType((EntityType) args[0], (AuthToken) args[1]));
			case BY_TYPE_ANY_STATUS:
				return mdr.getMetaObjectsOfAnyDroppedStatusByEntityType((EntityType) args[0], (AuthToken) args[1]);
			case PUT: {
				MetaInfo.MetaObject metaObject = (MetaInfo.MetaObject) args[0];
				mdr.putMetaObject(metaObject, (AuthToken) args[1]);
				// The same object is returned after putMetaObject has set its version; the client
				// copies that version onto its own instance.
				return metaObject;
			}
			case UPDATE:
				mdr.updateMetaObject((MetaInfo.MetaObject) args[0], (AuthToken) args[1]);
				return null;
			case REMOVE:
				mdr.removeListOfUUIDs((List<UUID>) args[0]);
				return null;
			case GET_SECURITY_INFO:
				return mdr.getSecurityInfoByUUID((UUID) args[0], (AuthToken) args[1]);
			case PUT_SECURITY_INFO:
				mdr.putSecurityInfo((UUID) args[0], (byte[]) args[1], (AuthToken) args[2]);
				return null;
			// Reached only by a constant added to Op without a case here.
			default:
				throw new MetaDataRepositoryException("Unknown repository call " + op);
			}
		}
	}

	/**
	 * Meta objects of one type, dropped ones only when asked for.
	 */
	private static class TypePredicate implements Predicate<UUID, MetaInfo.MetaObject>, Serializable {
		private static final long serialVersionUID = -5406466936342167730L;

		private final EntityType type;
		private final boolean anyDroppedStatus;

		TypePredicate(EntityType type, boolean anyDroppedStatus) {
			this.type = type;
			this.anyDroppedStatus = anyDroppedStatus;
		}

		@Override
		public boolean apply(Map.Entry<UUID, MetaInfo.MetaObject> entry) {
			MetaInfo.MetaObject metaObject = entry.getValue();
			// The type is compared by identity, which works for enum constants, and null values
			// are rejected. For example, with type APPLICATION and anyDroppedStatus false, an
			// application that is not dropped passes and a dropped one is rejected.
			return metaObject != null && metaObject.getType() == type
					&& (anyDroppedStatus || !metaObject.getMetaInfoStatus().isDropped());
		}
	}

	/**
	 * The cluster keeps one load-balance record under a single key of this map, as a read-through
	 * cache of its database row.
	 */
	private static final String LOAD_BALANCE_INFO_MAP = "#LoadBalanceInfo";
	private static final String LOAD_BALANCE_INFO_KEY = "cluster";

	/**
	 * The cluster's load-balance record, or null when none was stored; a member reads it from the
	 * repository when the cluster holds none.
	 */
	public LoadBalanceInfo getLoadBalanceInfo(AuthToken token) throws MetaDataRepositoryException {
		IMap<String, LoadBalanceInfo> map = HazelcastSingleton.get().getMap(LOAD_BALANCE_INFO_MAP);
		LoadBalanceInfo info = map.get(LOAD_BALANCE_INFO_KEY);
		// Only a server member falls back to the database; a client gets null when the map holds
		// nothing. A record found in the database is put into the map for later reads.
		if (info == null && !HazelcastSingleton.isClientMember()) {
			// The record lives under a fixed UUID taken from a constant, so there is one record
			// per repository.
			info = MetaDataDBOps.getInstance().find(LoadBalanceInfo.class, new UUID(com.alrivo.runtime.Constants.LOAD_BALANCE_INFO_UUID));
			if (info != null) {
				map.set(LOAD_BALANCE_INFO_KEY, info);
			}
		}
		return info;
	}

	public void updateLoadBalanceInfo(LoadBalanceInfo info, AuthToken token) throws MetaDataRepositoryException {
		MDConstants.checkNullParams("Cannot store an empty load-balance record ", info);
		// The database is written before the map, so if the database call throws, the cluster copy
		// is left as it was.
		MetaDataDBOps.getInstance().merge(info);
		HazelcastSingleton.get().<String, LoadBalanceInfo>getMap(LOAD_BALANCE_INFO_MAP).set(LOAD_BALANCE_INFO_KEY, info);
	}

	/**
	 * The newest checkpoint of the application, or null when it has none.
	 */
	public ApplicationCheckpoint getAppCheckpointForFlow(UUID appId, AuthToken token) throws MetaDataRepositoryException {
		// The checkpoint is read from the database through StatusDataStore, with no cache and no
		// redirect for client members.
		return StatusDataStore.getInstance().getApplicationCheckpoint(appId);
	}
}
