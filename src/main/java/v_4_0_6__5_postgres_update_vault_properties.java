/*
 * Upgrades stored vault metadata in two stages. First it adds AutoRenew and AutoRenewIncrement
 * definitions to the HASHICORPVAULT adapter property template, and it redefines ClientSecret in
 * the AZUREKEYVAULT template as a Password type. Then it rewrites each stored vault of those two
 * types to match the changed templates. Every read and write goes through the metadata repository
 * under the token taken from the security manager. Vaults of any other implementation type are
 * read but never changed.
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

public class v_4_0_6__5_postgres_update_vault_properties extends Migrator
{
    private static Logger logger = LogManager.getLogger(v_4_0_6__5_postgres_update_vault_properties.class);

    @Override
    public void migrate() throws Exception
    {
        // All of this migration's work is delegated to updateVaultProperties.
        updateVaultProperties();
    }

    private void updateVaultProperties() throws Exception
    {
        MetadataRepository metadataRepository = getMetadataRepository();
        // One token authorizes the vault lookup, the salt lookups and every updateMetaObject call.
        // It also seeds the Context that supplies the adapter templates and the pass phrase.
        AuthToken token = WASecurityManager.get().getTOKEN();
        Context context = new Context(token);

        // The vault set may be null, and the guard before the loop then skips all per-vault work.
        Set<MetaInfo.Vault> vaults = (Set<MetaInfo.Vault>) metadataRepository.getByEntityType(EntityType.VAULT, token);
        // A null template here means none is stored under this type name. No definitions are then
        // added and no template is saved, but HASHICORPVAULT vaults below still receive the new
        // values.
        MetaInfo.PropertyTemplateInfo hashiCorpPropertyTemplateInfo = context.getAdapterProperties(MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT.toString(), null);
        if (hashiCorpPropertyTemplateInfo != null)
        {
            Map<String, MetaInfo.PropertyDef> hashiCorpProperties = hashiCorpPropertyTemplateInfo.getPropertyMap();

            MetaInfo.PropertyDef newHashiCorpAutoRenewProperty = new MetaInfo.PropertyDef();
            // AutoRenew is a Boolean whose default string is "false", matching the Boolean false
            // that each vault receives below.
            newHashiCorpAutoRenewProperty.construct(false, Boolean.class, "false", "", "", NullEditorConfig.class,"", "", 0);
            // put overwrites any entry already under the key, so running this step again still
            // leaves one definition per name.
            hashiCorpProperties.put("AutoRenew", newHashiCorpAutoRenewProperty);
            MetaInfo.PropertyDef newHashiCorpAutoRenewIncrementProperty = new MetaInfo.PropertyDef();
            // AutoRenewIncrement is a String with an empty default, matching the empty string each
            // vault receives below.
            newHashiCorpAutoRenewIncrementProperty.construct(false, String.class, "", "", "", NullEditorConfig.class,"", "", 0);
            hashiCorpProperties.put("AutoRenewIncrement", newHashiCorpAutoRenewIncrementProperty);

            metadataRepository.updateMetaObject(hashiCorpPropertyTemplateInfo, token);
        }

        MetaInfo.PropertyTemplateInfo azureKVPropertyTemplateInfo = context.getAdapterProperties(MetaInfo.Vault.VaultImplementationType.AZUREKEYVAULT.toString(), null);
        if (azureKVPropertyTemplateInfo != null)
        {
            Map<String, MetaInfo.PropertyDef> azureKVProperties = azureKVPropertyTemplateInfo.getPropertyMap();

            MetaInfo.PropertyDef newAzureKVClientSecretProperty = new MetaInfo.PropertyDef();
            newAzureKVClientSecretProperty.construct(true, Password.class, "", "", "", NullEditorConfig.class, "", "", 0);           //setting type as Password
            // replace acts only when ClientSecret is already a key; if the template lacks it,
            // nothing is added, yet the template is still saved.
            azureKVProperties.replace("ClientSecret", newAzureKVClientSecretProperty);

            metadataRepository.updateMetaObject(azureKVPropertyTemplateInfo, token);
        }

        if(vaults != null) {
            for(MetaInfo.Vault vault: vaults){
                // Each vault of these two types is saved on its own with one updateMetaObject
                // call.
                if (vault.implementationType == MetaInfo.Vault.VaultImplementationType.AZUREKEYVAULT) {
                    // convert the clientsecret from String to Password
                    Map<String,Object> vaultProps = vault.getProperties();
                    if (vaultProps != null) {
                        // Turns the stored ClientSecret string into a Password value, using the
                        // salt from this vault's security info, looked up by the vault's UUID, and
                        // the context pass phrase.
                        Object value = Utility.castDefaultValueToProperType("ClientSecret", (String) vaultProps.get("ClientSecret"), Password.class, vault.properties, metadataRepository.getSecurityInfoByUUID(vault.getUuid(), token).getSalt(), context.getPassPhrase());
                        vaultProps.replace("ClientSecret", value);
                    }
                    // This save runs for every AZUREKEYVAULT vault, even when its property map is
                    // null.
                    metadataRepository.updateMetaObject(vault, token);
                }
                else if (vault.implementationType == MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT) {
                    // set the default values for new properties added
                    Map<String,Object> vaultProps = vault.getProperties();
                    if (vaultProps != null) {
                        // put replaces any values a vault already holds under these keys with the
                        // template defaults.
                        vaultProps.put("AutoRenew",false );
                        vaultProps.put("AutoRenewIncrement","" );
                    }
                    metadataRepository.updateMetaObject(vault,token);
                }
            }
        }
    }
}
