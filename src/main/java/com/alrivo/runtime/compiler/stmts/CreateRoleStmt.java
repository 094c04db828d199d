/*
 * Creates a role by name with replacement always off; execute returns the result of the compiler's
 * compileCreateRoleStmt.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;

public class CreateRoleStmt extends CreateStmt {
    public CreateRoleStmt(String name) {
        super(EntityType.ROLE, name, false);
    }
    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
        return c.compileCreateRoleStmt(this);
    }
}
