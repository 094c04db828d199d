/*
 * Migrates stored vault metadata. The HashiCorp vault property template gains AutoRenew and
 * AutoRenewIncrement definitions, and the Azure Key Vault template's ClientSecret definition
 * becomes Password-typed. Existing vaults of those two implementation types are then brought in
 * line. A Context built on the security manager's token supplies the templates. The metadata
 * repository saves each change with updateMetaObject. All vaults are read before any template is
 * modified.
 */
import com.alrivo.editorconfig.NullEditorConfig;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.Password;
import com.alrivo.security.WASecurityManager;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class v_4_0_6__5_oracle_update_vault_properties extends Migrator {
    private static Logger logger = LogManager.getLogger(v_4_0_6__5_oracle_update_vault_properties.class);

/**
 * Update vault properties
 */
    @Override
    public void migrate() throws Exception {
        updateVaultProperties();

    }


    private void updateVaultProperties() throws Exception {
        MetadataRepository metadataRepository = getMetadataRepository();
        AuthToken token = WASecurityManager.get().getTOKEN();
        Context context = new Context(token);
        // The cast is unchecked and relies on getByEntityType yielding only Vault objects for the
        // VAULT type.
        Set<MetaInfo.Vault> vaults = (Set<MetaInfo.Vault>) metadataRepository.getByEntityType(EntityType.VAULT, token);
        // A null result skips just the HashiCorp template change; vaults are still processed
        // afterwards.
        MetaInfo.PropertyTemplateInfo hashiCorpPropertyTemplateInfo = context.getAdapterProperties(MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT.toString(), null);
        if(hashiCorpPropertyTemplateInfo != null)
        {
            Map<String, MetaInfo.PropertyDef> hashiCorpProperties = hashiCorpPropertyTemplateInfo.getPropertyMap();
            MetaInfo.PropertyDef newHashiCorpAutoRenewProperty = new MetaInfo.PropertyDef();
            // Boolean-typed AutoRenew with default text "false"; the remaining text arguments are
            // empty and the final number is zero.
            newHashiCorpAutoRenewProperty.construct(false, Boolean.class, "false", "", "", NullEditorConfig.class, "", "", 0);
            // put inserts or overwrites, so running the migration twice leaves the same
            // definitions.
            hashiCorpProperties.put("AutoRenew", newHashiCorpAutoRenewProperty);
            MetaInfo.PropertyDef newHashiCorpAutoRenewIncrementProperty = new MetaInfo.PropertyDef();
            // AutoRenewIncrement is String-typed with an empty default.
            newHashiCorpAutoRenewIncrementProperty.construct(false, String.class, "", "", "", NullEditorConfig.class, "", "", 0);
            hashiCorpProperties.put("AutoRenewIncrement", newHashiCorpAutoRenewIncrementProperty);
            metadataRepository.updateMetaObject(hashiCorpPropertyTemplateInfo, token);
        }
        MetaInfo.PropertyTemplateInfo azureKVPropertyTemplateInfo = context.getAdapterProperties(MetaInfo.Vault.VaultImplementationType.AZUREKEYVAULT.toString(), null);
        if(azureKVPropertyTemplateInfo != null)
        {
            Map<String, MetaInfo.PropertyDef> azureKVProperties = azureKVPropertyTemplateInfo.getPropertyMap();
            MetaInfo.PropertyDef newAzureKVClientSecretProperty = new MetaInfo.PropertyDef();
            newAzureKVClientSecretProperty.construct(true, Password.class, "", "", "", NullEditorConfig.class, "", "", 0);
            // replace changes ClientSecret only when that key is present; otherwise the map is
            // untouched, but the template is saved anyway.
            azureKVProperties.replace("ClientSecret", newAzureKVClientSecretProperty);
            metadataRepository.updateMetaObject(azureKVPropertyTemplateInfo, token);
        }
        if(vaults != null)
        {
            for(MetaInfo.Vault vault : vaults)
            {
                // Only Azure Key Vault and HashiCorp vaults are modified and saved; others are
                // skipped.
                if(vault.implementationType == MetaInfo.Vault.VaultImplementationType.AZUREKEYVAULT)
                {
                    Map<String,Object> vaultProps = vault.getProperties();
                    if(vaultProps != null)
                    {
                        // The raw value is cast to String, so a non-String stored ClientSecret
                        // throws ClassCastException. The string is turned into a Password-typed
                        // value using the salt from this vault's security info and the context
                        // pass phrase.
                        Object value = Utility.castDefaultValueToProperType("ClientSecret", (String)vaultProps.get("ClientSecret"), Password.class, vault.properties, metadataRepository.getSecurityInfoByUUID(vault.getUuid(), token).getSalt(), context.getPassPhrase());
                        // Does nothing if ClientSecret is not a key in the map.
                        vaultProps.replace("ClientSecret", value);
                    }
                    // Saved whether or not the properties map was present.
                    metadataRepository.updateMetaObject(vault, token);
                }
                else if(vault.implementationType == MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT)
                {
                    Map<String,Object> vaultProps = vault.getProperties();
                    if(vaultProps != null)
                    {
                        // Gives existing HashiCorp vaults the same defaults as the template
                        // entries added above: AutoRenew false and an empty increment.
                        vaultProps.put("AutoRenew", false);
                        vaultProps.put("AutoRenewIncrement", "");
                    }
                    metadataRepository.updateMetaObject(vault, token);
                }
            }
        }
       
    }
}
