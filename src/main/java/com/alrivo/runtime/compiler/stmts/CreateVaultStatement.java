package com.alrivo.runtime.compiler.stmts;

import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Property;
import com.alrivo.runtime.meta.MetaInfo;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateVaultStatement extends Stmt {
  private static final Logger logger = LogManager.getLogger(CreateVaultStatement.class);
  private final String vaultName;
  private final List<Property> properties;
  private final MetaInfo.Vault.VaultImplementationType vaultType;

  /**
   * Constructor for VaultStatements
   * @param vaultName Name for this vault object
   * @param vaultType The vault implementation type to use
   * @param props Properties to provide information to the vault
   */
  public CreateVaultStatement(String vaultName, MetaInfo.Vault.VaultImplementationType vaultType, List<Property> props) {
    this.vaultType = vaultType;
    this.vaultName = vaultName;
    this.properties = props;
  }

  /**
   * Rewrites the inherited source text so that values of password-typed properties of the chosen
   * vault type are masked before the text is shown or stored.
   */
  @Override
  public String getRedactedSourceText() {
    // redact password
    Class vaultClass = null;
    PropertyTemplate vaultTemplate = null;
    try {
      if (this.properties != null) {
        if (vaultType.equals(MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT)) {
          // The class is looked up by name with initialization off, so only its annotation is read
          // and no static setup of the vault runs.
          vaultClass = Class.forName("com.alrivo.runtime.vault.HashiCorpVault", false, ClassLoader.getSystemClassLoader());
          vaultTemplate = (PropertyTemplate) vaultClass.getAnnotation(PropertyTemplate.class);
        }

        if (vaultType.equals(MetaInfo.Vault.VaultImplementationType.AZUREKEYVAULT)) {
          vaultClass = Class.forName("com.alrivo.runtime.vault.AzureKeyVault", false, ClassLoader.getSystemClassLoader());
          vaultTemplate = (PropertyTemplate) vaultClass.getAnnotation(PropertyTemplate.class);
        }

        if (vaultType.equals(MetaInfo.Vault.VaultImplementationType.GOOGLESECRETMANAGER)) {
          vaultClass = Class.forName("com.taldadex.googlesecretsmanager.GoogleSecretsManager", false, ClassLoader.getSystemClassLoader());
          vaultTemplate = (PropertyTemplate) vaultClass.getAnnotation(PropertyTemplate.class);
        }

        // Each property the template declares with the password type gets its quoted value
        // replaced by asterisks.
        for (PropertyTemplateProperty p : vaultTemplate.properties()) {
          if (p.type().getCanonicalName().equalsIgnoreCase("com.alrivo.security.password")) {
            String replaceTxt = p.name() + ":" + "**********";
            // replace original password with redacted password
            String pattrn = p.name().toLowerCase() + "\\s*:\\s*" + "[',\"]" + ".*?" + "[',\"]";
            // The property name is matched without regard to case, and the rest of the source
            // text keeps its original case.
            sourceText = sourceText.replaceAll("(?i)" + pattrn, replaceTxt);
          }
        }

      }
    } catch (ClassNotFoundException e) {
      // If the vault class is not on the system class path, a warning is logged and every quoted
      // value in the source text is masked.
      logger.warn(e.getMessage());
      sourceText = sourceText.replaceAll("'[^']*'|\"[^\"]*\"", "'**********'");
    }
    // With null properties, no masking is done and the source text is returned unchanged.
    return sourceText;
  }

  @Override
  public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
    return c.compileCreateVaultStatement(this);
  }

  public String getVaultName() {
    return vaultName;
  }

  public List<Property> getProperties() {
    return properties;
  }

  public MetaInfo.Vault.VaultImplementationType getVaultType() {
    return vaultType;
  }
}
