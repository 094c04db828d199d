package com.alrivo.runtime.compiler.stmts;

import java.util.List;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

/**
 * MON or MONITOR with up to two names (or ALL): what to show the monitoring data of.
 */
public class MonitorStmt extends Stmt {

	public final List<String> params;

	public MonitorStmt(List<String> params) {
		// The list is kept as given, not copied; a null or empty list goes to the compiler
		// unchanged.
		this.params = params;
	}

	@Override
	public Object execute(Compiler c) throws MetaDataRepositoryException {
		return c.compileMonitorStmt(this);
	}
}
