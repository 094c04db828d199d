/*
 * Gives cluster code one access point to Oracle lineage metadata. Every read or write is either
 * done against the database locally or shipped to another cluster member. On a Hazelcast client
 * member, each method wraps its arguments in a RemoteCall and runs it on any member through
 * DistributedExecutionManager.execOnAny. There, call() fetches that member's singleton and
 * re-enters the same method, which then takes the local branch into
 * OracleLineageMetadataDbOperations. The remote side always uses the token from WASecurityManager
 * rather than the caller's authToken. The database object is created once, from the cluster's
 * startup map, when the repository is constructed.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.fileMetaExtension.OracleLineageMetadata;
import com.alrivo.runtime.meta.cdc.filters.OracleLineageMetadataFilter;
import com.alrivo.runtime.meta.cdc.filters.OracleLineageTrailFilter;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.Collection;
import java.util.Set;

public class OracleLineageMetadataRepository {

    /**
     * Not read by any method of this class.
     */
    private static String CLIENT_NOT_ALLOWED_ERROR = "Clients are not allowed to use the API.";
    /**
     * Null when no cluster name was available at construction. The local branches of every method
     * then call through a null reference.
     */
    private OracleLineageMetadataDbOperations OracleLineageMetadataDBObject = null;

    // Thread safe instantiation (known as Initialization on Demand Holder idiom)

    private static class SingletonHolder {
        /**
         * Created by the JVM on the first getInstance call. Class initialization makes that
         * creation happen once and be visible to all threads without explicit locking.
         */
        private static final OracleLineageMetadataRepository INSTANCE = new OracleLineageMetadataRepository();
    }

    /**
     * Public, so separate instances can be made beside the singleton. Each builds its own database
     * object, but they all share the static entity manager.
     */
    public OracleLineageMetadataRepository() {
        OracleLineageMetadataDBObject = OracleLineageMetadataDbOperations.getOracleLineageMetadataDBInstance(HazelcastSingleton.get().getMap("#startUpMap"));
    }

    public static OracleLineageMetadataRepository getInstance() {
        return SingletonHolder.INSTANCE;

    }

    /**
     * On clients, the collection is sent to another member and any result is dropped. Locally, the
     * boolean returned by store is also ignored, so callers get no signal of success.
     */
    public void putOracleLineageMetadataExtension(AuthToken authToken, Collection<OracleLineageMetadata> oracleLineageMetadataExtensions) {

        if (HazelcastSingleton.isClientMember()) {
            DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new OracleLineageMetadataExtensionPutCollection(oracleLineageMetadataExtensions));
        } else {
            OracleLineageMetadataDBObject.store(oracleLineageMetadataExtensions);
        }
    }

    /**
     * The collection is carried inside the remote task, so its elements must be serializable for
     * execOnAny to send them.
     */
    public static class OracleLineageMetadataExtensionPutCollection implements RemoteCall<Void> {

        Collection<OracleLineageMetadata> oracleLineageMetadataExtensions;

        public OracleLineageMetadataExtensionPutCollection(Collection<OracleLineageMetadata> oracleLineageMetadataExtensions) {
            this.oracleLineageMetadataExtensions = oracleLineageMetadataExtensions;
        }

        /**
         * On the receiving member isClientMember is false, so this call stores locally instead of
         * forwarding again.
         */
        public Void call() throws Exception {
            OracleLineageMetadataRepository instance = OracleLineageMetadataRepository.getInstance();
            instance.putOracleLineageMetadataExtension(WASecurityManager.get().getTOKEN(), oracleLineageMetadataExtensions);
            return null;
        }
    }

    public void putOracleLineageMetadataExtension(AuthToken authToken, OracleLineageMetadata oracleLineageMetadataExtension) {

        if (HazelcastSingleton.isClientMember()) {
            DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new OracleLineageMetadataExtensionPut(oracleLineageMetadataExtension));

        } else {
            OracleLineageMetadataDBObject.store(oracleLineageMetadataExtension);
        }
    }

    public static class OracleLineageMetadataExtensionPut implements RemoteCall<Void> {

        OracleLineageMetadata oracleLineageMetadataExtension;

        public OracleLineageMetadataExtensionPut(OracleLineageMetadata oracleLineageMetadataExtension) {
            this.oracleLineageMetadataExtension = oracleLineageMetadataExtension;
        }

        public Void call() throws Exception {
            OracleLineageMetadataRepository instance = OracleLineageMetadataRepository.getInstance();
            instance.putOracleLineageMetadataExtension(WASecurityManager.get().getTOKEN(), oracleLineageMetadataExtension);
            return null;
        }
    }

    /**
     * Matches by parent component, its UUID and distribution ID. The cast trusts that the remote
     * member returns the set built by the local query; that result may be null.
     */
    public Set<OracleLineageMetadata> queryOracleLineageMetadataExtension(AuthToken authToken, OracleLineageMetadataFilter filter) {
        if (HazelcastSingleton.isClientMember()) {
            return (Set<OracleLineageMetadata>) DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new OracleLineageMetadataExtensionQueryByFilter(filter));
        }
        return OracleLineageMetadataDBObject.query(filter);
    }

    public static class OracleLineageMetadataExtensionQueryByFilter implements RemoteCall<Set<OracleLineageMetadata>> {

        OracleLineageMetadataFilter filter;

        public OracleLineageMetadataExtensionQueryByFilter(OracleLineageMetadataFilter filter) {
            this.filter = filter;
        }

        public Set<OracleLineageMetadata> call() throws Exception {
            OracleLineageMetadataRepository instance = OracleLineageMetadataRepository.getInstance();
            return instance.queryOracleLineageMetadataExtension(WASecurityManager.get().getTOKEN(), filter);
        }
    }

    public boolean dropOracleLineageMetadataExtension(AuthToken authToken, UUID parentComponentUUID) {
        if (HazelcastSingleton.isClientMember()) {
            // booleanValue unboxes the remote result, which comes from removeFileMetadata on the
            // executing member.
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new OracleLineageMetadataExtensionDrop(parentComponentUUID)).booleanValue();
        }
        return OracleLineageMetadataDBObject.removeFileMetadata(parentComponentUUID);
    }

    public static class OracleLineageMetadataExtensionDrop implements RemoteCall<Boolean> {

        UUID parentComponentUUID;

        public OracleLineageMetadataExtensionDrop(UUID parentComponentUUID) {
            this.parentComponentUUID = parentComponentUUID;
        }

        public Boolean call() throws Exception {
            OracleLineageMetadataRepository instance = OracleLineageMetadataRepository.getInstance();
            return instance.dropOracleLineageMetadataExtension(WASecurityManager.get().getTOKEN(), parentComponentUUID);
        }

    }

    /**
     * Selected over the other overload by the filter's static type. A trail filter gives a
     * time-ordered result with a limit, so the returned set keeps query order when produced
     * locally.
     */
    public Set<OracleLineageMetadata> queryOracleLineageMetadataExtension(AuthToken authToken, OracleLineageTrailFilter filter) {
        if (HazelcastSingleton.isClientMember()) {
            return (Set<OracleLineageMetadata>) DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new OracleLineageMetadataExtensionQueryByTrailFilter(filter));
        }
        return OracleLineageMetadataDBObject.query(filter);
    }

    public static class OracleLineageMetadataExtensionQueryByTrailFilter implements RemoteCall<Set<OracleLineageMetadata>> {

        OracleLineageTrailFilter filter;

        public OracleLineageMetadataExtensionQueryByTrailFilter(OracleLineageTrailFilter filter) {
            this.filter = filter;
        }

        public Set<OracleLineageMetadata> call() throws Exception {
            OracleLineageMetadataRepository instance = OracleLineageMetadataRepository.getInstance();
            return instance.queryOracleLineageMetadataExtension(WASecurityManager.get().getTOKEN(), filter);
        }
    }
}
