/*
 * Holds the vault name and key for a delete request. execute passes the statement to the
 * compiler's vault-delete method and returns that method's result, and the compiler reads the two
 * fields through the getters.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;

import java.io.UnsupportedEncodingException;

public class VaultDeleteStatement extends Stmt {
	private String vaultName;
	private String key;

	public VaultDeleteStatement(String vaultName, String key) {
		this.vaultName = vaultName;
		this.key = key;
	}

	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
		return c.compileVaultDeleteStatement(this);
	}

	public String getVaultName() {
		return this.vaultName;
	}

    public String getKey() {
        return key;
    }
}
