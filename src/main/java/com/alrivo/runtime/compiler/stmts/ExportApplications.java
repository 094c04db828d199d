package com.alrivo.runtime.compiler.stmts;

import com.taldadex.commands.executor.export.ExportApplicationCommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

import java.util.List;

/**
 * An export command for the given applications.
 */
public class ExportApplications extends Stmt {
	
	/*List of applications, the destination path (empty if not given)
	 * and the passphrase used for the export.
	 */
	public final List<String> applications;
	public final String destPath;
	public final String passPhrase;
	
	public ExportApplications(List<String> applications,String destPath,
			String passPhrase){
		this.applications = applications;
		// A null destination path is stored as an empty string, so later code can check for an
		// empty string instead of null.
		this.destPath = destPath == null ? "" : destPath;
		this.passPhrase = passPhrase;
	}
	

	@Override
	public Object execute(Compiler c) throws MetaDataRepositoryException {
		// The export itself is handed to the command manager, which gets this statement and the
		// compiler.
		ExportApplicationCommandManager apiExportApplicationCommandManager = new ExportApplicationCommandManager(this,c);
		return apiExportApplicationCommandManager.execute();
	}
}
