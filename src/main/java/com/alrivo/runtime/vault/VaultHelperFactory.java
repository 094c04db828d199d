/*
 * Turns a vault definition, or a namespace and name, into the VaultHelper that matches the vault's
 * implementation type. Name lookups that find nothing throw MetaDataRepositoryException, while a
 * null vault object throws RuntimeException. Types without a case, and a Google Secret Manager
 * helper that cannot be created, give null.
 */
package com.alrivo.runtime.vault;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.Vault;
import com.alrivo.uuid.AuthToken;

import java.lang.reflect.Constructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface VaultHelperFactory {
    static final Logger logger = LogManager.getLogger(VaultHelperFactory.class);

    static VaultHelper getVaultHelper(String vaultNamespace, String vaultName, AuthToken token) throws MetaDataRepositoryException {
        Vault vault = (Vault) MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.VAULT, vaultNamespace, vaultName, null, token);
        if(vault == null) throw new MetaDataRepositoryException("Vault " + vaultNamespace + "." + vaultName + " not found.");
        return getVaultHelperGivenVault(vault);
    }

    static VaultHelper getVaultHelper(MetaInfo.Vault vault) throws MetaDataRepositoryException {
        if (vault == null) throw new RuntimeException("No VaultHelper object exists for a null vault.");
        return getVaultHelperGivenVault(vault);
    }

    /**
     * Creates a new helper on every call, with no caching.
     */
    static VaultHelper getVaultHelperGivenVault(MetaInfo.Vault vault) throws MetaDataRepositoryException {
        switch (vault.getImplementationType()) {
            case STRIIMDEFAULTVAULT:
                return new TaldadexDefaultVault(vault);
            case HASHICORPVAULT:
                return new HashiCorpVault(vault);
            case AZUREKEYVAULT:
                return new AzureKeyVault(vault);
            case GOOGLESECRETMANAGER: {
                // The helper class is loaded by name through the system class loader and built by
                // reflection. The thread's context class loader is switched to that class's loader
                // during construction and restored in the finally block.
                ClassLoader originalClazz = Thread.currentThread().getContextClassLoader();
                try {
                    Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass("com.taldadex.googlesecretsmanager.GoogleSecretsManager");
                    Thread.currentThread().setContextClassLoader(clazz.getClassLoader());
                    Constructor<?> ctor = clazz.getConstructor(Vault.class);
                    return (VaultHelper) ctor.newInstance(vault);
                } catch (Exception e) {
                    // The failure is only logged, and the method falls through to return null.
                    logger.warn("Failed to fetch new instance of Google Secret Manager!", e);
                } finally {
                    Thread.currentThread().setContextClassLoader(originalClazz);
                }
                break;
            }
        }
        return null;
    }
}
