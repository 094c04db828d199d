/*
 * Runs an export-applications statement for Tungsten and UI callers by handing it to the compiler
 * and returning whatever the compiler produces, with no response wrapping.
 */
package com.taldadex.commands.executor.export;

import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.stmts.ExportApplications;

public class TungstenExportApplicationCommandExecuter implements CommandExecutor {

	private final ExportApplications stmt;
	private final com.alrivo.runtime.compiler.Compiler compiler;

	public TungstenExportApplicationCommandExecuter(ExportApplications stmt, com.alrivo.runtime.compiler.Compiler c) {
		this.stmt = stmt;
		this.compiler = c;
	}

	@Override
	public Object execute() throws MetaDataRepositoryException {
		return compiler.compileExportApplicationsStmt(stmt);

	}

}
