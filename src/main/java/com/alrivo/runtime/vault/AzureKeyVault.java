/*
 * Reads secrets from an Azure Key Vault for the runtime's vault layer, using service-principal
 * credentials taken from the vault's metadata properties. The constructor resolves the four
 * properties once. It turns the client secret into plain text by decrypting a stored
 * PasswordPlatform with the salt from the repository's SecurityInfo, and it stops construction if
 * a required value is null. Each read builds a new credential and SecretClient from those fields,
 * so no client state is shared between calls. Writes, removals and alterations are refused with a
 * CompilationException, and token renewal reports that nothing was renewed.
 */
package com.alrivo.runtime.vault;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.azure.security.keyvault.secrets.models.KeyVaultSecret;
import com.azure.security.keyvault.secrets.models.SecretProperties;
import com.alrivo.anno.AdapterType;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.errorhandling.ExternalRuntimeException;
import com.alrivo.exception.CompilationException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.SecurityInfo;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.Password;
import com.alrivo.security.PasswordHelper;
import com.alrivo.security.PasswordPlatform;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.util.HashMap;
import java.util.Map;

@PropertyTemplate(name = "AzureKeyVault", type = AdapterType.vault, properties = {
        @PropertyTemplateProperty(name = "ConnectionURL", type = String.class, required = true, defaultValue = ""),
        @PropertyTemplateProperty(name = "ClientID", type = String.class, required = true, defaultValue = ""),
        @PropertyTemplateProperty(name = "ClientSecret", type = Password.class, required = true, defaultValue = ""),
        @PropertyTemplateProperty(name = "TenantID", type = String.class, required = true, defaultValue = "")
})
public class AzureKeyVault extends VaultHelper {
    // The vault's metadata, whose name labels each ExternalRuntimeException raised by the read
    // methods.
    MetaInfo.Vault metaInfoVault;
    String connectionURL;
    String clientID;
    // Holds the plain client secret rather than its encrypted form, because the credential builder
    // needs the plain text on every read.
    String clientSecret;
    String tenantID;

    // The property map may hold ClientSecret either as an encrypted PasswordPlatform or as a plain
    // String. Both branches fill clientSecretPassword with plain, salt and encrypted values, so
    // the rest of the constructor does not depend on which form was stored.
    public AzureKeyVault(MetaInfo.Vault metaInfoVault) throws MetaDataRepositoryException {
        this.metaInfoVault = metaInfoVault;
        this.connectionURL = (String) metaInfoVault.getProperties().get("ConnectionURL");
        this.clientID = (String) metaInfoVault.getProperties().get("ClientID");
        Password clientSecretPassword = new PasswordPlatform();

        // Both branches below need the salt from this vault's SecurityInfo, which is looked up by
        // the vault UUID with the current security token, so it is fetched before branching.
        SecurityInfo securityInfo = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(metaInfoVault.getUuid(), WASecurityManager.get().getTOKEN());
        if (metaInfoVault.getProperties().get("ClientSecret") instanceof PasswordPlatform) {

            // The stored secret is already encrypted: decrypt it with the vault's salt.
            String decrypted = "";
            try {
                // Decryption uses the same salt that is then stored on the Password, which keeps
                // the encrypted and plain forms paired.
                decrypted = PasswordHelper.getDecrypted(((PasswordPlatform) metaInfoVault.getProperties().get("ClientSecret")).getEncrypted(), securityInfo.getSalt());
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt Password for AzureKeyVault! ", e);
            }
            clientSecretPassword.setPlain(decrypted);
            clientSecretPassword.setSalt(securityInfo.getSalt());
            clientSecretPassword.setEncrypted(((PasswordPlatform) metaInfoVault.getProperties().get("ClientSecret")).getEncrypted());

        } else {
            // A plain String secret is kept as the plain text and also encrypted with the vault's
            // salt, so the Password object ends up in the same state as on the encrypted branch.
            clientSecretPassword.setPlain((String) metaInfoVault.getProperties().get("ClientSecret"));
            clientSecretPassword.setSalt(securityInfo.getSalt());
            try {
                clientSecretPassword.setEncrypted(PasswordHelper.getEncrypted(clientSecretPassword.getPlain(), securityInfo.getSalt()));
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt Password for AzureKeyVault! ", e);
            }

        }

        this.tenantID = (String) metaInfoVault.getProperties().get("TenantID");

        // Missing ConnectionURL, ClientID or TenantID properties come back from the map as null
        // and end construction here with a MetaDataRepositoryException.
        if (this.connectionURL == null || this.clientID == null || clientSecretPassword == null || this.tenantID == null)
            throw new MetaDataRepositoryException("Vault does not contain necessary information");

        // Only the plain text is kept on the instance, and a null plain value stops construction
        // in the next check.
        this.clientSecret = clientSecretPassword.getPlain();

        if (this.clientSecret == null)
            throw new MetaDataRepositoryException("Client secret is invalid.");

    }

    // Builds a credential and client for each call from the stored fields and fetches the latest
    // version of the named secret. The token argument is not read. Any SDK failure is rewrapped as
    // an ExternalRuntimeException that carries the SDK message and the vault name.
    @Override
    public VaultValue getVaultValue(String key, AuthToken token) throws MetaDataRepositoryException {
        KeyVaultSecret secret = null;

        try {
            ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                    .tenantId(tenantID)
                    .clientId(clientID)
                    .clientSecret(clientSecret)
                    .build();

            SecretClient secretClient = new SecretClientBuilder()
                    .vaultUrl(connectionURL)
                    .credential(credential)
                    .buildClient();

            secret = secretClient.getSecret(key);
        } catch (Exception e) {
            throw new ExternalRuntimeException(e.getMessage(), null, metaInfoVault.name, EntityType.VAULT.name(), null);
        }
        // A null secret gets its own message, with a hint to check that the key exists in the
        // vault.
        if (secret == null) {
            throw new ExternalRuntimeException("Null Secret Value received for key: " + key, null, metaInfoVault.name, EntityType.VAULT.name(),
                    new String[]{"Ensure that the key you are accessing is present in the vault"});
        }
        // The secret carries no type information here, so each value is tagged UNKNOWN.
        return new VaultValue(secret.getValue(), VaultContents.VaultValueType.UNKNOWN);

    }

    // Lists the properties of every secret, then fetches each secret by name and version. This
    // makes one extra request per secret beyond the listing. Values are keyed by the name of the
    // fetched secret.
    @Override
    public Map<String, VaultValue> getAllVaultValues(AuthToken token) throws MetaDataRepositoryException {

        SecretClient secretClient = null;
        ClientSecretCredential credential = null;

        try {
            credential = new ClientSecretCredentialBuilder()
                    .tenantId(tenantID)
                    .clientId(clientID)
                    .clientSecret(clientSecret)
                    .build();

            secretClient = new SecretClientBuilder()
                    .vaultUrl(connectionURL)
                    .credential(credential)
                    .buildClient();
        } catch (Exception e) {
            throw new ExternalRuntimeException(e.getMessage(), null, metaInfoVault.name, EntityType.VAULT.name(), null);
        }

        Map<String, VaultValue> allVaultValues = new HashMap<>();

        try {
            // listPropertiesOfSecrets returns a paged iterable that fetches pages while the loop
            // runs, so listing errors can surface mid-iteration and reach the outer handler.
            for (SecretProperties sp : secretClient.listPropertiesOfSecrets()) {
                KeyVaultSecret secretWithValue = null;
                try {
                    secretWithValue = secretClient.getSecret(sp.getName(), sp.getVersion());
                } catch (Exception e) {
                    throw new ExternalRuntimeException(e.getMessage(), null, metaInfoVault.name, EntityType.VAULT.name(), null);
                }
                if (secretWithValue == null) {
                    throw new ExternalRuntimeException("Null Secret Value received for key: " + sp.getName(), null, metaInfoVault.name, EntityType.VAULT.name(),
                            new String[]{"Ensure that the key you are accessing is present in the vault"});
                }
                allVaultValues.put(secretWithValue.getName(), new VaultValue(secretWithValue.getValue(), VaultContents.VaultValueType.UNKNOWN));
            }
        } catch (Exception e) {
            throw new ExternalRuntimeException("Unable to access Azure Key Vault", null, metaInfoVault.name, EntityType.VAULT.name(),
                    new String[]{"Please ensure connection details to Azure Key Vault is valid!"});
        }
        return allVaultValues;

    }

    // This vault is read-only through this class, so adding a value always throws and the value
    // must be added in Azure directly.
    @Override
    public void putVaultValue(String key, String value, VaultContents.VaultValueType vaultValueType, AuthToken token) {
        throw new CompilationException("You cannot add a value to a Azure Key Vault using Quillon. Please add the value by interacting directly with your Azure Key Vault environment.");
    }

    // Removal always throws, for the same reason as putVaultValue.
    @Override
    public void removeVaultValue(String key, AuthToken token) {
        throw new CompilationException("You cannot remove a value from a Azure Key Vault using Quillon. Please remove the value by interacting directly with your Azure Key Vault environment.");
    }

    // Altering a value always throws, so any change to a secret must be made in Azure directly.
    @Override
    public void alterVaultValue(String currKey, String newValue, VaultContents.VaultValueType vaultValueType, AuthToken token) throws MetaDataRepositoryException {
        throw new CompilationException("You cannot alter a value from a Azure Key Vault using Quillon. Please alter the value by interacting directly with your Azure Key Vault environment.");
    }

    @Override
    public boolean renewToken(long renewThreshold) {

        // For azure key vault, we do not need to update the client secret for our requests, so there is nothing that we need to do here.
        // So we are simply returning false.

        return false;
    }
}
