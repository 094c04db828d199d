/*
 * Runs a show-source statement in two steps. It first resolves the source object named by the
 * statement's sourceName within the compiler's Context, then hands the statement and that object
 * to the compiler, returning null.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.executor.CommandExecutor;
import com.taldadex.commands.executor.CommandsCommon;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceStmt;
import com.alrivo.runtime.meta.MetaInfo;

public class TungstenShowSourceCommandExecutor implements CommandExecutor {

    private final CreateShowSourceStmt stmt;
    private final com.alrivo.runtime.compiler.Compiler compiler;

    public TungstenShowSourceCommandExecutor(final CreateShowSourceStmt stmt, final com.alrivo.runtime.compiler.Compiler compiler) {
        this.stmt = stmt;
        this.compiler = compiler;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        // The lookup must come before compileShowSourceStmt, which takes the resolved object
        // rather than the name.
        final MetaInfo.MetaObject source = CommandsCommon.getSourceObjectByName(stmt.sourceName, compiler.getContext());
        compiler.compileShowSourceStmt(stmt, source);
        return null;
    }

}
