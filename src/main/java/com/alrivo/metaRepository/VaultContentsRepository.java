/*
 * Routes every vault item operation by node role. On a client member it wraps the arguments in a
 * RemoteCall and runs it on any cluster member through DistributedExecutionManager.execOnAny;
 * otherwise it calls VaultContentsDBOperations directly. Each RemoteCall fetches the receiving
 * member's singleton and calls the matching public method again, which takes the database branch
 * on a non-client member. Writes enforce key rules first: putVaultContents only adds new keys,
 * alterVaultContents only changes existing ones, and removal needs the key to exist. Each rule
 * failure is a CompilationException.
 */
package com.alrivo.metaRepository;

import com.alrivo.exception.CompilationException;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.vault.VaultContents;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VaultContentsRepository {
    private static final Logger logger = LogManager.getLogger(VaultContentsRepository.class);
    private VaultContentsDBOperations VaultContentsDbObject = null;

    /**
     * The JVM creates INSTANCE once, on the first getInstance call, rather than when
     * VaultContentsRepository itself loads.
     */
    private static class SingletonHolder {
        private static final VaultContentsRepository INSTANCE = new VaultContentsRepository();
    }

    /**
     * VaultContentsDbObject is null if HazelcastSingleton has no cluster name at this point, so
     * the cluster name must be set before the first getInstance call on a member that serves the
     * database.
     */
    public VaultContentsRepository() {
        VaultContentsDbObject = VaultContentsDBOperations.getVaultContentsDBInstance(HazelcastSingleton.get().getMap("#startUpMap"));
    }

    public static VaultContentsRepository getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A null result from the database branch means the read failed.
     */
    public Set<VaultContents> getAllVaultContents(AuthToken authToken) {

        if(HazelcastSingleton.isClientMember()) {
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new VaultContentsGetAllMetadata());
        } else {
            return VaultContentsDbObject.getAllVaultContents();
        }
    }

    public List<VaultContents> queryVaultContentsByUUID( UUID vaultUUID , AuthToken token) {
        if(HazelcastSingleton.isClientMember()) {
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new VaultContentsQueryByUUID(vaultUUID));
        } else {
            return VaultContentsDbObject.getVaultContentsByUUID(vaultUUID);
        }
    }

    public VaultContents queryVaultContentsByUUIDAndKey( UUID vaultUUID, String vaultKey, AuthToken token) {
        if(HazelcastSingleton.isClientMember()) {
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new VaultContentsQueryByUUIDAndKey(vaultUUID, vaultKey));
        } else {
            return VaultContentsDbObject.getVaultContentsByUUIDAndKey(vaultUUID, vaultKey);
        }
    }

    /**
     * On a database member the existence check runs before deletion, so a missing key raises
     * CompilationException instead of returning false. False then means the delete itself matched
     * nothing or failed.
     */
    public boolean removeVaultContentsByUUIDAndKey( UUID vaultUUID, String vaultKey) {
        if(HazelcastSingleton.isClientMember()) {
            return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new VaultContentsRemoveByUUIDAndKey(vaultUUID, vaultKey)).booleanValue();
        } else {
            if(VaultContentsDbObject.getVaultContentsByUUIDAndKey(vaultUUID, vaultKey) == null)
                throw new CompilationException("There is no vault item with the key : " + vaultKey + " to be removed.");
            return VaultContentsDbObject.removeVaultContentsByUUIDAndKey(vaultUUID, vaultKey);
        }
    }

    /**
     * Insert-only: throws CompilationException if an item with the same vault UUID and key already
     * exists, and otherwise stores it. A MetaDataRepositoryException or database error from store
     * propagates to the caller.
     */
    public void putVaultContents(VaultContents vaultContents, AuthToken token) throws MetaDataRepositoryException {
        if(HazelcastSingleton.isClientMember()) {
            DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new VaultContentsPut(vaultContents));
        } else {
            if(VaultContentsDbObject.getVaultContentsByUUIDAndKey(vaultContents.getVaultUUID(), vaultContents.getVaultKey()) != null)
                throw new CompilationException("There is already a vault item with the key : " + vaultContents.getVaultKey() + " in the vault. Remove to change value");
            VaultContentsDbObject.store(vaultContents);
        }
    }

    /**
     * Update-only counterpart of putVaultContents: the item must already exist, and store's merge
     * then overwrites it.
     */
    public void alterVaultContents(VaultContents vaultContents, AuthToken token) throws MetaDataRepositoryException {
        if(HazelcastSingleton.isClientMember()) {
            DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new VaultContentsAlter(vaultContents));
        } else {
            if(VaultContentsDbObject.getVaultContentsByUUIDAndKey(vaultContents.getVaultUUID(), vaultContents.getVaultKey()) == null)
                throw new CompilationException("You cannot alter the key: " + vaultContents.getVaultKey() + " as it does not exist");
            VaultContentsDbObject.store(vaultContents);
        }
    }

    /**
     * Runs on the receiving member and calls that member's repository with the token
     * WASecurityManager holds there.
     */
    public static class VaultContentsGetAllMetadata implements RemoteCall<Set<VaultContents>> {
        @Override
        public Set<VaultContents> call() throws Exception {
            VaultContentsRepository instance = VaultContentsRepository.getInstance();
            return instance.getAllVaultContents( WASecurityManager.get().getTOKEN() );
        }
    }

    public static class VaultContentsQueryByUUID implements RemoteCall<List<VaultContents>> {

        private UUID vaultUUID;

        public VaultContentsQueryByUUID(UUID vaultUUID) {
            this.vaultUUID = vaultUUID;
        }

        @Override
        public List<VaultContents> call() throws Exception {
            VaultContentsRepository instance = VaultContentsRepository.getInstance();
            return instance.queryVaultContentsByUUID( vaultUUID ,  WASecurityManager.get().getTOKEN() );
        }
    }

    public static class VaultContentsQueryByUUIDAndKey implements RemoteCall<VaultContents> {

        private UUID vaultUUID;
        private String vaultKey;

        public VaultContentsQueryByUUIDAndKey(UUID vaultUUID, String vaultKey) {
            this.vaultUUID = vaultUUID;
            this.vaultKey = vaultKey;

        }

        @Override
        public VaultContents call() throws Exception {
            VaultContentsRepository instance = VaultContentsRepository.getInstance();
            return instance.queryVaultContentsByUUIDAndKey( vaultUUID, vaultKey ,  WASecurityManager.get().getTOKEN() );
        }
    }

    /**
     * The returned Boolean is unboxed by the client-side removeVaultContentsByUUIDAndKey.
     */
    public static class VaultContentsRemoveByUUIDAndKey implements RemoteCall<Boolean> {

        private UUID vaultUUID;
        private String vaultKey;

        public VaultContentsRemoveByUUIDAndKey(UUID vaultUUID, String vaultKey) {
            this.vaultUUID = vaultUUID;
            this.vaultKey = vaultKey;
        }

        @Override
        public Boolean call() throws Exception {
            VaultContentsRepository instance = VaultContentsRepository.getInstance();
            return instance.removeVaultContentsByUUIDAndKey(vaultUUID, vaultKey);
        }
    }

    /**
     * Carries the contents object to the executing member, where putVaultContents applies the
     * insert-only rule.
     */
    public static class VaultContentsPut implements RemoteCall<Void> {

        VaultContents vaultContents;

        public VaultContentsPut(VaultContents vaultContents) {
            this.vaultContents = vaultContents;
        }

        @Override
        public Void call() throws Exception {
            VaultContentsRepository instance = VaultContentsRepository.getInstance();
            instance.putVaultContents(vaultContents, WASecurityManager.get().getTOKEN());
            return null;
        }
    }

    /**
     * Carries the contents object to the executing member, where alterVaultContents requires the
     * key to exist already.
     */
    public static class VaultContentsAlter implements RemoteCall<Void> {

        VaultContents vaultContents;

        public VaultContentsAlter(VaultContents vaultContents) {
            this.vaultContents = vaultContents;
        }

        @Override
        public Void call() throws Exception {
            VaultContentsRepository instance = VaultContentsRepository.getInstance();
            instance.alterVaultContents(vaultContents, WASecurityManager.get().getTOKEN());
            return null;
        }
    }

}
