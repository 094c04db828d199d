/*
 * Holds a request to give an existing vault key a new value and value type. execute hands the
 * statement to the compiler's alter-value method and returns its result. getRedactedSourceText
 * masks the new value in the statement's source text so that the secret does not appear in the
 * returned text.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.vault.VaultContents;

import java.io.UnsupportedEncodingException;

public class VaultAlterValueStatement extends Stmt {
    private final String vaultName;
    private final String currKey;
    private final String newValue;
    private final VaultContents.VaultValueType vaultValueType;

    public VaultAlterValueStatement(String vaultName, String currKey, String newValue, VaultContents.VaultValueType vaultValueType) {
        this.vaultName = vaultName;
        this.currKey = currKey;
        this.newValue = newValue;
        this.vaultValueType = vaultValueType;
    }

    /**
     * Group one keeps the vaultValue label, the colon with any spaces around it, and the opening
     * quote. Every character up to the next quote is replaced by five asterisks, so vaultValue :
     * "s3cret" becomes vaultValue : "*****". An empty quoted value is left as it is, because the
     * pattern needs at least one character. Because sourceText itself is reassigned, the masking
     * also stays in the field afterwards.
     */
    @Override
    public String getRedactedSourceText() {
        // replace all vaults values with ***** for password protection.
        sourceText = sourceText.replaceAll("(vaultValue\\s*:\\s*\")[^\"]+", "$1*****");
        return sourceText;
    }

    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
        return c.compileAlterVaultValueStmt(this);
    }

    public String getVaultName() {
        return vaultName;
    }

    public String getCurrKey() {
        return currKey;
    }

    public String getNewValue() {
        return newValue;
    }

    public VaultContents.VaultValueType getVaultValueType() {
        return vaultValueType;
    }
}
