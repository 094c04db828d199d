/*
 * Carries the vault name and property list for an alter-vault request; execute hands this
 * statement to the compiler's alter-vault method and returns its result, and the compiler reads
 * the data back through the getters.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Property;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class VaultAlterStatement extends Stmt {
    private final String vaultName;
    private final List<Property> properties;

    public VaultAlterStatement(String vaultName, List<Property> props) {
        this.vaultName = vaultName;
        // The list is stored by reference, so later changes the caller makes to it show through
        // getProperties.
        this.properties = props;
    }

    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
        return c.compileAlterVaultStatement(this);
    }

    public String getVaultName() {
        return vaultName;
    }

    public List<Property> getProperties() {
        return properties;
    }
}
