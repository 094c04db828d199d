/*
 * Copies the compiler context's caller onto the show-source-or-target statement, then picks an
 * executor from it. API gets the executor that validates the result and renders JSON, while
 * TUNGSTEN and UI get the other one.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.executor.CommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceOrTargetStmt;

public class ShowSourceOrTargetCommandManager extends CommandManager {

    public ShowSourceOrTargetCommandManager( CreateShowSourceOrTargetStmt stmt, Compiler compiler ){

        caller = compiler.getContext().getCaller();
        stmt.setCaller(caller);
        if(Context.Caller.API == caller){
            commandExecutor = new APIShowSourceOrTargetCommandExecutor(stmt, compiler);
        }
        else if(Context.Caller.TUNGSTEN == caller || Context.Caller.UI == caller){
            commandExecutor = new TungstenShowSourceOrTargetCommandExecutor(stmt, compiler);
        }
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        // A caller other than API, TUNGSTEN or UI leaves no executor, so execute returns null
        // without compiling anything.
        if( commandExecutor != null ) {
            return commandExecutor.execute();
        }
        return null;
    }
}
