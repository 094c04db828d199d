/*
 * Defines the operations every vault implementation provides, along with static helpers that
 * create and alter vault definitions in the MetadataRepository. Each vault gets a random salt,
 * which is stored as security info under its UUID. Property maps are passed through
 * Context.updatePropertiesInMapWithEncryptedValues with that salt before the vault object is
 * stored. Later entry encryption in TaldadexDefaultVault reads the same salt back by UUID, so it
 * must stay stable for the lifetime of the vault.
 */
package com.alrivo.runtime.vault;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.metaRepository.SecurityInfo;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.Vault;
import com.alrivo.security.PasswordHelper;
import com.alrivo.uuid.AuthToken;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class VaultHelper {
    private static final Logger logger = LogManager.getLogger(VaultHelper.class);
    public abstract VaultValue getVaultValue(String key, AuthToken token) throws MetaDataRepositoryException;
    public abstract Map<String, VaultValue> getAllVaultValues(AuthToken token) throws MetaDataRepositoryException;
    public abstract void putVaultValue(String key, String value, VaultContents.VaultValueType vaultValueType, AuthToken token) throws MetaDataRepositoryException;
    public abstract void removeVaultValue(String key, AuthToken token);
    public abstract void alterVaultValue(String currKey, String newValue, VaultContents.VaultValueType vaultValueType, AuthToken token) throws MetaDataRepositoryException;
    public abstract boolean renewToken(long renewThreshold);

    /**
     * The steps run in order: reject an existing name, require the namespace under "Global",
     * process the properties with a fresh salt, build the vault, check create permission, store
     * the vault, then store the salt. The method returns false.
     */
    public static boolean createVault(String vaultNamespace, String vaultName, Vault.VaultImplementationType vaultType, Map<String, Object> vaultProps, AuthToken token) throws MetaDataRepositoryException {
        Vault vaultInMDR = (Vault) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.VAULT, vaultNamespace, vaultName, null, token);
        if(vaultInMDR != null){
            throw new MetaDataRepositoryException("Vault with name: " + vaultName + " already exists. Please use alter command to alter the properties of the vault");
        }
        Vault vault = new Vault();
        MetaInfo.Namespace namespace = (MetaInfo.Namespace) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.NAMESPACE, "Global", vaultNamespace, null, token);
        if(namespace == null){
            throw new MetaDataRepositoryException("Namespace: " + vaultNamespace + "does not exist.");
        }
        // The map passed in is processed in place with this salt, so the caller's vaultProps
        // changes.
        byte[] salt = PasswordHelper.getRandomSalt();
        Context.updatePropertiesInMapWithEncryptedValues(vaultProps, salt);
        vault.construct(vaultName, namespace, vaultType, vaultProps);
        com.alrivo.security.ObjectPermission.Action action = com.alrivo.security.ObjectPermission.Action.create;
        // Needs the constructed vault, so it runs after construct and before anything is written.
        PermissionUtility.checkPermission(vault, action, token, true);
        MetadataRepository.getINSTANCE().putMetaObject(vault, token);
        // Stored after putMetaObject, keyed by the UUID that the constructed vault carries.
        MetadataRepository.getINSTANCE().putSecurityInfo(vault.getUuid(), salt, null);
        return false;
    }

    public static boolean alterVault(String vaultNamespace, String vaultName, Map<String, Object> newVaultProps, AuthToken token)
            throws MetaDataRepositoryException {
        Vault vault = (Vault) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.VAULT, vaultNamespace, vaultName, null, token);
        if(vault == null){
            throw new MetaDataRepositoryException("Vault with name " + vaultName + " does not exist.");
        }
        // An existing salt is reused so that values encrypted earlier stay decryptable. A fresh
        // salt is generated and stored only when the vault has no security info yet.
        SecurityInfo s = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(vault.getUuid(), token);
        if(s == null){
            byte[] salt = PasswordHelper.getRandomSalt();
            Context.updatePropertiesInMapWithEncryptedValues(newVaultProps, salt);
            MetadataRepository.getINSTANCE().putSecurityInfo(vault.getUuid(), salt, null);
        } else{
            Context.updatePropertiesInMapWithEncryptedValues(newVaultProps, s.getSalt());
        }
        Map<String, Object> vaultProps = vault.getProperties();
        // Merges the new properties into the stored ones, replacing keys that exist and adding new
        // ones. A key named "salt" in any case is never copied.
        for (String key: newVaultProps.keySet()){
            if("salt".equalsIgnoreCase(key)) continue;
            if(vaultProps.containsKey(key)) vaultProps.replace(key, newVaultProps.get(key));
            else vaultProps.put(key, newVaultProps.get(key));
        }
        com.alrivo.security.ObjectPermission.Action action = com.alrivo.security.ObjectPermission.Action.update;
        // Runs after the merge and before updateMetaObject, so the update is written only when the
        // check passes.
        PermissionUtility.checkPermission(vault, action, token, true);
        MetadataRepository.getINSTANCE().updateMetaObject(vault, token);
        return true;
    }
}
