/*
 * Holds one or more role names, a target name and the kind of entity that name refers to, and on
 * execution gives itself to the compiler's GrantRoleToStmt method.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.EntityType;

import java.util.List;

public class GrantRoleToStmt extends Stmt {

    
    /**
     * Set from the constructor's last argument, though it is stored first.
     */
    public final EntityType towhat;
    public final List<String>     rolename;
    public final String     name;
    
    public GrantRoleToStmt(List<String> rolename, String name,EntityType what) {
        towhat = what;
        this.rolename=rolename;
        this.name = name;
    }

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException {
        return c.GrantRoleToStmt(this);
    }
}
