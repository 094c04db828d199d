/*
 * Chooses the export executor from the caller in the compiler's context. API callers get the
 * download-style executor, while Tungsten and UI callers get the executor that returns the
 * compiler's result directly. execute simply forwards to whichever executor was chosen.
 */
package com.taldadex.commands.executor.export;

import com.taldadex.commands.executor.CommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.stmts.ExportApplications;

public class ExportApplicationCommandManager extends CommandManager {

	public ExportApplicationCommandManager(ExportApplications exportApplicationsStatement,
			com.alrivo.runtime.compiler.Compiler c) {
		
		this.caller = c.getContext().getCaller();
		// Any other caller leaves commandExecutor unset.
		if (Context.Caller.API == caller) {
			this.commandExecutor = new APIExportApplicationCommandExecuter(exportApplicationsStatement, c);
		} else if (Context.Caller.TUNGSTEN == caller || Context.Caller.UI == caller) {
			this.commandExecutor = new TungstenExportApplicationCommandExecuter(exportApplicationsStatement, c);
		}

	}

	@Override
	public Object execute() throws MetaDataRepositoryException {
		
		return this.commandExecutor.execute();
	}

}
