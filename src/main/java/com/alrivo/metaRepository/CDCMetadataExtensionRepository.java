/*
 * Entry point for CDC metadata extensions on a cluster member. Client members forward each put,
 * drop or query to any server member as a RemoteCall, and the server runs the same method on its
 * own singleton. On servers, puts go to the database first and then to the Hazelcast cache, and
 * drops clear the cache before the database. UUID queries read the cache, while filter queries
 * read the database. The nested call classes carry only their arguments and use the server's own
 * security token, not the caller's.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.meta.cdc.CDCMetadataExtension;
import com.alrivo.runtime.meta.cdc.filters.CDCMetadataFilter;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Stores and queries CDC metadata extensions. Client members forward each
 * request to a server member.
 */
public class CDCMetadataExtensionRepository {
	/**
	 * Holder idiom: the instance, and its Hazelcast map lookups, are created on the first
	 * getInstance call, and class initialization guarantees a single construction.
	 */
	private static class SingletonHolder {
		private static final CDCMetadataExtensionRepository INSTANCE = new CDCMetadataExtensionRepository();
	}

	private static String CLIENT_NOT_ALLOWED_ERROR = "Clients are not allowed to use the API.";
	private CDCMetadataCacheOperations CDCMetadataCache = null;
	private CDCMetadataDBOperations CDCMetadataDBObject = null;
	/**
	 * Public, so extra instances can be built; each one reads the startup initializer map to
	 * choose the database backend and wraps the shared CDC metadata map.
	 */
	public CDCMetadataExtensionRepository() {
		CDCMetadataDBObject = CDCMetadataDBOperations.getCDCMetadataDBInstance(HazelcastSingleton.get()
						.getMap("#startUpMap"));
		CDCMetadataCache = new CDCMetadataCacheOperations(HazelcastSingleton.get().getMap("#CDCMetadataMap"));
	}
	public static CDCMetadataExtensionRepository getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public void putCDCMetadataExtension(AuthToken authToken,
			Collection<? extends CDCMetadataExtension> cdcMetadataExtensions) {
		if (HazelcastSingleton.isClientMember()) {
			DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
					new CDCMetadataExtensionPutCollection(cdcMetadataExtensions));
		} else {
			// The store result is ignored, so the cache is updated whether or not the database
			// write succeeded.
			CDCMetadataDBObject.store(cdcMetadataExtensions);
			if (CDCMetadataCache != null)
				CDCMetadataCache.put(cdcMetadataExtensions);
		}
	}
	public void putCDCMetadataExtension(AuthToken authToken, CDCMetadataExtension cdcMetadataExtension) {
		if (HazelcastSingleton.isClientMember()) {
			DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
					new CDCMetadataExtensionPut(cdcMetadataExtension));
		} else {
			CDCMetadataDBObject.store(cdcMetadataExtension);
			if (CDCMetadataCache != null)
				CDCMetadataCache.put(Collections.singletonList(cdcMetadataExtension));
		}
	}
	public boolean dropCDCMetadataExtension(AuthToken authToken, String SourceURI) {
		if (HazelcastSingleton.isClientMember())
			return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
					new CDCMetadataExtensionDrop(SourceURI));
		else {
			boolean cacheResult = true;
			// Cache deletion runs first; because && short-circuits, a failed cache delete skips
			// the database removal and returns false.
			if (CDCMetadataCache != null)
				cacheResult = CDCMetadataCache.delete(SourceURI);
			return (cacheResult && CDCMetadataDBObject.removeCDCMetadata(SourceURI));
		}
	}
	/**
	 * SourceUUID is not used: the filter alone selects rows from the database, and remote
	 * forwarding passes only the filter.
	 */
	public Set<? extends CDCMetadataExtension> queryCDCMetadataExtension(AuthToken authToken, UUID SourceUUID, CDCMetadataFilter filter){
		if (HazelcastSingleton.isClientMember())
			return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
					new CDCMetadataExtensionQueryByFilter(filter));
		else {
			return CDCMetadataDBObject.query(filter);
		}
	}
	public Set<CDCMetadataExtension> queryCDCMetadataExtension(AuthToken authToken, UUID cdcMetadataExtensionUUID) {
		if (HazelcastSingleton.isClientMember())
			return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
					new CDCMetadataExtensionQueryByUUID(cdcMetadataExtensionUUID));
		else 
			return (Set<CDCMetadataExtension>) CDCMetadataCache.get(cdcMetadataExtensionUUID);
	}
	/**
	 * Sent to a server member, where call re-enters putCDCMetadataExtension; the server is not a
	 * client member, so it stores locally instead of forwarding again.
	 */
	public static class CDCMetadataExtensionPutCollection implements RemoteCall<Void> {
		Collection<? extends CDCMetadataExtension> cdcMetadataExtensions;
		public CDCMetadataExtensionPutCollection(Collection<? extends CDCMetadataExtension> cdcMetadataExtensions) {
			this.cdcMetadataExtensions = cdcMetadataExtensions;
		}
		@Override
		public Void call() throws Exception {
			CDCMetadataExtensionRepository instance = CDCMetadataExtensionRepository.getInstance();
			instance.putCDCMetadataExtension(WASecurityManager.get().getTOKEN(), this.cdcMetadataExtensions);
			return null;
		}
	}
	public static class CDCMetadataExtensionPut implements RemoteCall<Void> {
		CDCMetadataExtension cdcMetadataExtension;
		public CDCMetadataExtensionPut(CDCMetadataExtension cdcMetadataExtension) {
			this.cdcMetadataExtension = cdcMetadataExtension;
		}

		@Override
		public Void call() throws Exception {
			CDCMetadataExtensionRepository instance = CDCMetadataExtensionRepository.getInstance();
			instance.putCDCMetadataExtension(WASecurityManager.get().getTOKEN(), this.cdcMetadataExtension);
			return null;
		}

	}
	public static class CDCMetadataExtensionQueryByFilter implements RemoteCall<Set<? extends CDCMetadataExtension>> {
		CDCMetadataFilter filter;
		public CDCMetadataExtensionQueryByFilter(CDCMetadataFilter filter) {
			this.filter = filter;
		}
		@Override
		public Set<? extends CDCMetadataExtension> call() throws Exception {
			CDCMetadataExtensionRepository instance = CDCMetadataExtensionRepository.getInstance();
			// Passes a null source UUID, which the filter query ignores.
			return instance.queryCDCMetadataExtension(WASecurityManager.get().getTOKEN(), null, filter);
		}
	}
	public static class CDCMetadataExtensionQueryByUUID implements RemoteCall<Set<CDCMetadataExtension>> {
		UUID cdcMetadataExtensionUUID;
		public CDCMetadataExtensionQueryByUUID(UUID cdcMetadataExtensionUUID) {
			this.cdcMetadataExtensionUUID = cdcMetadataExtensionUUID;
		}
		@Override
		public Set<CDCMetadataExtension> call() throws Exception {
			CDCMetadataExtensionRepository instance = CDCMetadataExtensionRepository.getInstance();
			return instance.queryCDCMetadataExtension(WASecurityManager.get().getTOKEN(), cdcMetadataExtensionUUID);
		}
	}
	/**
	 * Returns the server's combined cache-and-database drop result to the client.
	 */
	public static class CDCMetadataExtensionDrop implements RemoteCall<Boolean> {
		String SourceURI;
		public CDCMetadataExtensionDrop(String SourceURI) {
			this.SourceURI = SourceURI;
		}
		@Override
		public Boolean call() throws Exception {
			CDCMetadataExtensionRepository instance = CDCMetadataExtensionRepository.getInstance();
			return instance.dropCDCMetadataExtension(WASecurityManager.get().getTOKEN(), this.SourceURI);
		}
	}
}
