/*
 * Compiles a report statement for TUNGSTEN and UI callers and returns null. It catches nothing, so
 * any exception from compileReportStmt reaches the caller.
 */
package com.taldadex.commands.executor.report;

import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.ReportStmt;

public class TungstenReportCommandExecutor implements CommandExecutor {

    private final ReportStmt stmt;
    private final Compiler compiler;

    public TungstenReportCommandExecutor(ReportStmt stmt, Compiler compiler) {
        this.stmt = stmt;
        this.compiler = compiler;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        this.compiler.compileReportStmt(stmt);
        return null;
    }
}
