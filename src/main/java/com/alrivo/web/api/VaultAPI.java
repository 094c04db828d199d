/*
 * Runs vault operations that all name their vault by a single id string, which
 * MetaObjectIdentity.parse splits into namespace and name. Entry reads and writes go through a
 * VaultHelper from VaultHelperFactory, and the AuthToken is passed on to each helper call.
 * Vault-level changes skip the helper: property changes use the static VaultHelper.alterVault, and
 * drops look the vault up in the MetadataRepository and hand it to DropMetaObject. No state is
 * held between calls, so each method resolves the vault again.
 */
package com.alrivo.web.api;

import com.alrivo.drop.DropMetaObject;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.vault.VaultContents;
import com.alrivo.runtime.vault.VaultHelper;
import com.alrivo.runtime.vault.VaultHelperFactory;
import com.alrivo.runtime.vault.VaultValue;
import com.alrivo.uuid.AuthToken;

import java.util.Map;

public class VaultAPI {

    public void addValue(AuthToken authToken, String vaultId, String type, String key, String value) throws MetaDataRepositoryException {
        VaultHelper vaultHelper = getVaultHelperById(authToken, vaultId);
        // The type string must match a VaultValueType constant name exactly; Enum.valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException for null, before
        // anything is written.
        VaultContents.VaultValueType vaultValueType = VaultContents.VaultValueType.valueOf(type);
        vaultHelper.putVaultValue(key, value, vaultValueType, authToken);
    }

    public Map<String, VaultValue> getAllValues(AuthToken authToken, String vaultId) throws MetaDataRepositoryException {
        VaultHelper vaultHelper = getVaultHelperById(authToken, vaultId);
        return vaultHelper.getAllVaultValues(authToken);
    }

    public VaultValue getValue(AuthToken authToken, String vaultId, String key) throws MetaDataRepositoryException {
        VaultHelper vaultHelper = getVaultHelperById(authToken, vaultId);
        return vaultHelper.getVaultValue(key, authToken);
    }

    /**
     * Changes the vault's own properties from the given map, not a single entry, and needs no
     * VaultHelper.
     */
    public void alterValue(AuthToken authToken, String vaultId, Map<String, Object> newVaultProps) throws MetaDataRepositoryException {
        MetaObjectIdentity metaObjectIdentity = MetaObjectIdentity.parse(vaultId);
        VaultHelper.alterVault(metaObjectIdentity.getNamespace(), metaObjectIdentity.getName(), newVaultProps, authToken);
    }

    public void alterVaultValue(AuthToken authToken, String type, String vaultId, String currKey, String newValue) throws MetaDataRepositoryException {
        VaultHelper vaultHelper = getVaultHelperById(authToken, vaultId);
        // Same exact-name enum rule as addValue, so a bad type fails before the stored value is
        // touched.
        VaultContents.VaultValueType vaultValueType = VaultContents.VaultValueType.valueOf(type);
        vaultHelper.alterVaultValue(currKey, newValue, vaultValueType, authToken);
    }

    public void dropValue(AuthToken authToken, String vaultId, String key) throws MetaDataRepositoryException {
        VaultHelper vaultHelper = getVaultHelperById(authToken, vaultId);
        vaultHelper.removeVaultValue(key, authToken);
    }

    public void dropVault(AuthToken authToken, String vaultId, DropMetaObject.DropRule dropRule) throws MetaDataRepositoryException {
        MetaObjectIdentity metaObjectIdentity = MetaObjectIdentity.parse(vaultId);
        // The repository lookup is cast to MetaInfo.Vault, so an id naming a non-vault object
        // fails here with ClassCastException.
        MetaInfo.Vault vault = (MetaInfo.Vault) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.VAULT, metaObjectIdentity.getNamespace(), metaObjectIdentity.getName(), null, authToken);
        DropMetaObject.DropDefault.drop(Context.createContext(authToken), vault, dropRule, authToken);
    }

    /**
     * Shared by every entry-level method, so the id format is decided only by
     * MetaObjectIdentity.parse.
     */
    private VaultHelper getVaultHelperById(AuthToken authToken, String vaultId) throws MetaDataRepositoryException {
        MetaObjectIdentity metaObjectIdentity = MetaObjectIdentity.parse(vaultId);
        return VaultHelperFactory.getVaultHelper(metaObjectIdentity.getNamespace(), metaObjectIdentity.getName(), authToken);
    }
}
