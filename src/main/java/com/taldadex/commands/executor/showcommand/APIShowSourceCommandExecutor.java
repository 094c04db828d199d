/*
 * Resolves the source named in the statement through the compiler's context. It then gives the
 * statement and that source object to the compiler and returns the compiler's result to the API
 * caller unchanged.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.executor.CommandExecutor;
import com.taldadex.commands.executor.CommandsCommon;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceStmt;
import com.alrivo.runtime.meta.MetaInfo;

public class APIShowSourceCommandExecutor  implements CommandExecutor {

    private final CreateShowSourceStmt stmt;
    private final Compiler compiler;

    public APIShowSourceCommandExecutor(CreateShowSourceStmt stmt, Compiler compiler) {
        this.stmt = stmt;
        this.compiler = compiler;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {

        // The lookup comes first because compileShowSourceStmt takes the resolved source object
        // rather than its name; the lookup result is passed on without any check.
        MetaInfo.MetaObject source =  CommandsCommon.getSourceObjectByName(stmt.sourceName,compiler.getContext());
        return this.compiler.compileShowSourceStmt(stmt,source);
    }
}
