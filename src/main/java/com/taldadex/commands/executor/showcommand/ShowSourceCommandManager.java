package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.executor.CommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceStmt;

public class ShowSourceCommandManager  extends CommandManager {

    public ShowSourceCommandManager( CreateShowSourceStmt stmt, Compiler compiler ){

        // The caller is written onto the statement before an executor is chosen, so the statement
        // holds it whichever executor compiles it. API, TUNGSTEN and UI are the only callers
        // handled.
        caller = compiler.getContext().getCaller();
        stmt.setCaller(caller);
        if(Context.Caller.API == caller){
            commandExecutor = new APIShowSourceCommandExecutor(stmt, compiler);
        }
        else if(Context.Caller.TUNGSTEN == caller || Context.Caller.UI == caller){
            commandExecutor = new TungstenShowSourceCommandExecutor(stmt, compiler);
        }
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        // With any other caller commandExecutor stays null and execute returns null.
        if( commandExecutor != null ) {
            return commandExecutor.execute();
        }
        return null;
    }
}
