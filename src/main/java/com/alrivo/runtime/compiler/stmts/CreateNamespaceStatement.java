/*
 * Creates a namespace; the constructor fixes the type to NAMESPACE, and execute returns the result
 * of the compiler's compileCreateNamespaceStatement.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;

public class CreateNamespaceStatement extends CreateStmt {
    public CreateNamespaceStatement(String name, Boolean doReplace) {
        super(EntityType.NAMESPACE, name, doReplace);
    }
    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
        return c.compileCreateNamespaceStatement(this);
    }
}
