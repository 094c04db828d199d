/*
 * Holds the vault name, key, value and value type for writing an entry into a vault. execute
 * passes the statement to the compiler's vault-write method and returns its result. Because the
 * value can be a secret, getRedactedSourceText masks it in the statement's source text.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.vault.VaultContents;

import java.io.UnsupportedEncodingException;

public class VaultWriteStatement extends Stmt {
    private final String vaultName;
    private final String vaultKey;
    private final String vaultValue;
    private final VaultContents.VaultValueType vaultValueType;

    /**
     * @param vaultName vault name
     * @param vaultKey vault key
     * @param vaultValue vault value
     */
    public VaultWriteStatement(String vaultName, String vaultKey, String vaultValue, VaultContents.VaultValueType vaultValueType) {
        this.vaultName = vaultName;
        this.vaultKey = vaultKey;
        this.vaultValue = vaultValue;
        this.vaultValueType = vaultValueType;
    }

    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
        return c.compileVaultWriteStatement(this);
    }

    public String getVaultName() {
        return vaultName;
    }

    public String getVaultKey() {
        return vaultKey;
    }

    public String getVaultValue() {
        return vaultValue;
    }

    public VaultContents.VaultValueType getVaultValueType() {
        return vaultValueType;
    }

    /**
     * For source text containing vaultValue: "abc123", group one captures everything up to and
     * including the opening quote, and the characters before the next quote become *****, giving
     * vaultValue: "*****". Text without a non-empty quoted vaultValue comes back unchanged. The
     * field keeps the masked form after the call.
     */
    @Override
    public String getRedactedSourceText() {
        // replace all vaults' values with ***** for password protection
        sourceText = sourceText.replaceAll("(vaultValue\\s*:\\s*\")[^\"]+", "$1*****");
        return sourceText;
    }
}
