/*
 * Reads the caller from the compiler's context and stamps it onto the statement before choosing an
 * executor, so the statement carries the caller when it is compiled. API gets the executor that
 * reports failures as a response, and TUNGSTEN and UI get the other.
 */
package com.taldadex.commands.executor.report;

import com.taldadex.commands.executor.CommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.ReportStmt;

public class ReportCommandManager extends CommandManager {

    public ReportCommandManager( ReportStmt stmt, Compiler compiler){
        caller =  compiler.getContext().getCaller();
        stmt.setCaller(caller);
        if(Context.Caller.API == caller){
            commandExecutor = new APIReportCommandExecutor(stmt, compiler);
        }
        else if(Context.Caller.TUNGSTEN == caller || Context.Caller.UI == caller){
            commandExecutor = new TungstenReportCommandExecutor(stmt, compiler);
        }
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        // For a caller other than API, TUNGSTEN or UI, no executor is built and execute returns
        // null.
        if( commandExecutor != null ) {
            return commandExecutor.execute();
        }
        return null;
    }
}
