/*
 * Reverses vault property changes in the metadata repository. For every stored vault it turns an
 * AZUREKEYVAULT ClientSecret from a Password object back into its plain text, and it strips
 * AutoRenew and AutoRenewIncrement from HASHICORPVAULT vaults. It then makes the matching edits to
 * those two adapters' property templates, fetched through a Context. migrate hands all the work to
 * undoUpdateVaultProperties.
 */
import com.alrivo.editorconfig.NullEditorConfig;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.Password;
import com.alrivo.security.WASecurityManager;
import com.alrivo.upgrade.runtime.migrationfileshandler.Migrator;
import com.alrivo.uuid.AuthToken;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class u_4_0_6__5_oracle_update_vault_properties extends Migrator
{
    private static Logger logger = LogManager.getLogger(u_4_0_6__5_oracle_update_vault_properties.class);

	@Override
	public void migrate() throws Exception
	{
		undoUpdateVaultProperties();
	}

	private void undoUpdateVaultProperties() throws Exception
	{
		MetadataRepository metadataRepository = getMetadataRepository();
		// This one token builds the Context below and is passed to every repository read and write
		// in the method.
		AuthToken token = WASecurityManager.get().getTOKEN();
        Context context = new Context(token);

		Set<MetaInfo.Vault> vaults = (Set<MetaInfo.Vault>) metadataRepository.getByEntityType(EntityType.VAULT, token);

		for(MetaInfo.Vault vault : vaults)
		{
			// Vaults of any other implementation type match neither branch, so they are neither
			// edited nor written back.
			if(vault.implementationType == MetaInfo.Vault.VaultImplementationType.AZUREKEYVAULT)
            {
                Map<String,Object> vaultProps = vault.getProperties();
                // The stored secret is expected to be a Password, and its getPlain text goes back
                // under the same key, so the vault ends up holding a plain string.
                Password clientSecret = (Password) vaultProps.get("ClientSecret");

                vaultProps.replace("ClientSecret", clientSecret.getPlain());
                // The map edits come before this call, so the vault handed to the repository
                // already carries them.
                metadataRepository.updateMetaObject(vault,token);

            }
			else if(vault.implementationType == MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT)
            {
                Map<String,Object> vaultProps = vault.getProperties();
                // Map.remove does nothing for an absent key, so a vault without these properties
                // is written back unchanged.
                vaultProps.remove("AutoRenew");
                vaultProps.remove("AutoRenewIncrement");
                metadataRepository.updateMetaObject(vault,token);
            }
		}

        // When getAdapterProperties returns null, that template's edit and update are skipped
        // rather than failing.
        MetaInfo.PropertyTemplateInfo hashiCorpPropertyTemplateInfo = context
                .getAdapterProperties(MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT.toString(), null);

        if (hashiCorpPropertyTemplateInfo != null) {
        Map<String, MetaInfo.PropertyDef> hashiCorpProperties = hashiCorpPropertyTemplateInfo.getPropertyMap();
        hashiCorpProperties.remove("AutoRenew");
        hashiCorpProperties.remove("AutoRenewIncrement");

        metadataRepository.updateMetaObject(hashiCorpPropertyTemplateInfo, token);
        }

        MetaInfo.PropertyTemplateInfo azureKVPropertyTemplateInfo = context
                .getAdapterProperties(MetaInfo.Vault.VaultImplementationType.AZUREKEYVAULT.toString(), null);

        if (azureKVPropertyTemplateInfo != null) {
        Map<String, MetaInfo.PropertyDef> azureKVProperties = azureKVPropertyTemplateInfo.getPropertyMap();

        MetaInfo.PropertyDef newAzureKVClientSecretProperty = new MetaInfo.PropertyDef();
        // Map.replace installs this definition only if the template already has a ClientSecret
        // entry; otherwise the template is saved as it was.
        newAzureKVClientSecretProperty.construct(true, String.class, "", "", "", NullEditorConfig.class, "", "", 0);
        azureKVProperties.replace("ClientSecret", newAzureKVClientSecretProperty);

        metadataRepository.updateMetaObject(azureKVPropertyTemplateInfo, token);
        }
	}
}
