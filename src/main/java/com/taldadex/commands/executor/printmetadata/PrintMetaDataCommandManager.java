/*
 * Picks an executor for a print-metadata statement from the context's caller. API gets the
 * executor that returns the metadata result, and TUNGSTEN and UI get the one that returns null.
 */
package com.taldadex.commands.executor.printmetadata;

import com.taldadex.commands.executor.CommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.stmts.PrintMetaDataStmt;

public class PrintMetaDataCommandManager extends CommandManager {

    public PrintMetaDataCommandManager( PrintMetaDataStmt stmt, Context context) {
        caller = context.getCaller();
        if(Context.Caller.API == caller){
            commandExecutor = new APIPrintMetaDataExecutor(stmt, context);
        }
        else if(Context.Caller.TUNGSTEN == caller || Context.Caller.UI == caller){
            commandExecutor = new TungstenPrintMetaDataExecutor(stmt, context);
        }
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        // Any other caller leaves commandExecutor unset, so execute does nothing and returns null.
        if( commandExecutor != null ) {
            return commandExecutor.execute();
        }
        return null;
    }
}
