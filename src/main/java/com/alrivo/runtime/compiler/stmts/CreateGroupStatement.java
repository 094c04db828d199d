/*
 * Holds a group name and whether the group is a server group; execute passes the statement to the
 * compiler's compileCreateGroupStatement and returns its result.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;

public class CreateGroupStatement extends Stmt {
    public final String name;
    public final boolean isServer;
    public CreateGroupStatement(String name, boolean isServer) {
        this.name = name;
        this.isServer = isServer;
    }
    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
        return c.compileCreateGroupStatement(this);
    }
}
