/*
 * Compiles a report statement for API callers and returns the compiler's result. Any exception is
 * turned into a CommandResponse with code 404 and the exception's message instead of being thrown.
 */
package com.taldadex.commands.executor.report;

import com.taldadex.commands.CommandResponse;
import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.ReportStmt;

public class APIReportCommandExecutor  implements CommandExecutor {

    private final ReportStmt stmt;
    private final Compiler compiler;

    public APIReportCommandExecutor(ReportStmt stmt, Compiler compiler) {
        this.stmt = stmt;
        this.compiler = compiler;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {

        Object result = null;
        try {
            result = this.compiler.compileReportStmt(stmt);
        }catch (Exception e){
            CommandResponse commandResponse = new CommandResponse();
            //TODO : Need to change the response code.
            commandResponse.setResposneCode(404);
            commandResponse.setFailureMessage(e.getMessage());
            result = commandResponse;
        }
        return  result;
    }
}
