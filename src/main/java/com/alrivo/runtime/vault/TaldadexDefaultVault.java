/*
 * Provides the built-in vault, which stores one encrypted value per key for a single vault in
 * VaultContentsRepository. Each call first fetches the vault's salt from the MetadataRepository
 * security info keyed by the vault UUID, then encrypts or decrypts with PasswordHelper using that
 * salt. Writes check update permission and removal checks drop permission through
 * PermissionUtility before touching the repository. The read methods call no permission check here
 * and only pass the token on to the repositories. Token renewal does nothing and reports false.
 */
package com.alrivo.runtime.vault;

import com.alrivo.anno.AdapterType;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.metaRepository.VaultContentsRepository;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.PasswordHelper;
import com.alrivo.uuid.AuthToken;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers this class as a vault adapter whose template lists no properties.
 */
@PropertyTemplate(name = "TaldadexDefaultVault", type = AdapterType.vault, properties = {
})
public class TaldadexDefaultVault extends VaultHelper {

    private static final Logger logger = LogManager.getLogger(TaldadexDefaultVault.class);
    // Set once by the constructor; its UUID keys both the salt lookup and every contents query, so
    // all entries read or written belong to this vault.
    public MetaInfo.Vault metaInfoVault;

    public TaldadexDefaultVault(MetaInfo.Vault metaInfoVault) {
        this.metaInfoVault = metaInfoVault;
    }

    // A key with no stored entry throws MetaDataRepositoryException. An entry that fails to
    // decrypt is logged and gives null instead, so callers must handle both outcomes.
    public VaultValue getVaultValue(String key, AuthToken token) throws MetaDataRepositoryException {
        byte[] salt = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(metaInfoVault.getUuid(), token).getSalt();
        VaultContentsRepository vaultContentsRepository = VaultContentsRepository.getInstance();
        VaultContents vaultContents = vaultContentsRepository.queryVaultContentsByUUIDAndKey(metaInfoVault.getUuid(), key, token);
        if (vaultContents == null) {
            throw new MetaDataRepositoryException("Vault Contents with vaultUUID " + metaInfoVault.getUuid() + " and key " + key + " does not exist.");
        }
        try {
            // Decryption only works with the same salt that putVaultValue or alterVaultValue used,
            // which is the vault's single stored salt.
            String value = PasswordHelper.getDecrypted(vaultContents.getEncryptedValue(), salt);
            return new VaultValue(value, vaultContents.getValueType());
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

    // Builds a map from vault key to decrypted value. A null list from the repository gives an
    // empty map.
    public Map<String, VaultValue> getAllVaultValues(AuthToken token) throws MetaDataRepositoryException {
        byte[] salt = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(metaInfoVault.getUuid(), token).getSalt();
        VaultContentsRepository vaultContentsRepository = VaultContentsRepository.getInstance();
        List<VaultContents> allVaultContents = vaultContentsRepository.queryVaultContentsByUUID(metaInfoVault.getUuid(), token);
        if (allVaultContents == null) return new HashMap<>();
        Map<String, VaultValue> allVaultValues = new HashMap<>();
        for (VaultContents vaultContents : allVaultContents) {
            // Entries that fail to decrypt are logged and skipped, so the map can hold fewer
            // entries than the repository. A repeated key keeps the later entry.
            try {
                String value = PasswordHelper.getDecrypted(vaultContents.getEncryptedValue(), salt);
                allVaultValues.put(vaultContents.getVaultKey(), new VaultValue(value, vaultContents.getValueType()));
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return allVaultValues;
    }

    // For a FILE type, the stored value is the file's text, not the path. Encryption errors are
    // logged and the method returns without storing anything.
    public void putVaultValue(String key, String value, VaultContents.VaultValueType vaultValueType, AuthToken token) throws MetaDataRepositoryException {
        // Runs before the permission check, so a missing or unreadable file fails with a
        // RuntimeException even for a caller without update rights.
        value = validateFile(value, vaultValueType);
        byte[] salt = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(metaInfoVault.getUuid(), token).getSalt();
        try {
            com.alrivo.security.ObjectPermission.Action action = com.alrivo.security.ObjectPermission.Action.update;
            // Runs inside the try but can still fail through its own exceptions, which this catch
            // does not handle, so nothing is written.
            PermissionUtility.checkPermission(metaInfoVault, action, token, true);
            String encrypted_value = PasswordHelper.getEncrypted(value, salt);
            VaultContents vaultContents = new VaultContents(metaInfoVault.getUuid(), key, encrypted_value, vaultValueType);
            VaultContentsRepository vaultContentsRepository = VaultContentsRepository.getInstance();
            vaultContentsRepository.putVaultContents(vaultContents, token);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            logger.error(e);
        }
    }

    // Same steps as putVaultValue, but the new encrypted value replaces the entry stored under
    // currKey through alterVaultContents. The key itself is not renamed.
    public void alterVaultValue(String currKey, String newValue, VaultContents.VaultValueType vaultValueType, AuthToken token) throws MetaDataRepositoryException {
        newValue = validateFile(newValue, vaultValueType);
        byte[] salt = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(metaInfoVault.getUuid(), token).getSalt();
        try {
            com.alrivo.security.ObjectPermission.Action action = com.alrivo.security.ObjectPermission.Action.update;
            PermissionUtility.checkPermission(metaInfoVault, action, token, true);
            String encrypted_value = PasswordHelper.getEncrypted(newValue, salt);
            VaultContents vaultContents = new VaultContents(metaInfoVault.getUuid(), currKey, encrypted_value, vaultValueType);
            VaultContentsRepository vaultContentsRepository = VaultContentsRepository.getInstance();
            vaultContentsRepository.alterVaultContents(vaultContents, token);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            logger.error(e);
        }
    }

    // Other value types are returned unchanged. For FILE, the value is read as a path and replaced
    // by the file's lines joined with "\n", with no trailing newline.
    public String validateFile(String value, VaultContents.VaultValueType vaultValueType) {
        if (vaultValueType == VaultContents.VaultValueType.FILE) {
            File file = new File(value);
            try {
                List<String> fileContents = Files.readAllLines(file.toPath());
                StringBuilder sb = new StringBuilder();
                String prefix = "";
                // The prefix is empty for the first line only. For lines "a" and "b" this builds
                // "a\nb", and an empty file gives "".
                for(String line : fileContents) {
                    sb.append(prefix);
                    prefix = "\n";
                    sb.append(line);
                }
                value = sb.toString();
            } catch (NoSuchFileException e) {
                throw new RuntimeException("File does not exist.");
            } catch (IOException e) {
                throw new RuntimeException("File read failed.");
            }
        }
        return value;
    }

    // Any failure of the drop-permission check is rethrown as a RuntimeException, so the entry is
    // removed only after the check passes.
    public void removeVaultValue(String key, AuthToken token) {
        try {
            com.alrivo.security.ObjectPermission.Action action = com.alrivo.security.ObjectPermission.Action.drop;
            PermissionUtility.checkPermission(metaInfoVault, action, token, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        VaultContentsRepository vaultContentsRepository = VaultContentsRepository.getInstance();
        vaultContentsRepository.removeVaultContentsByUUIDAndKey(metaInfoVault.getUuid(), key);
    }

    // This vault has no token to renew, so it always returns false.
    @Override
    public boolean renewToken(long renewThreshold) {
        return false;
    }
}
