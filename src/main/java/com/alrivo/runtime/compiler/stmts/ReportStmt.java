package com.alrivo.runtime.compiler.stmts;

import java.util.List;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.taldadex.commands.executor.report.ReportCommandManager;

/**
 * REPORT LEE: the end-to-end lag between a source and a target (either may be null for all), of
 * the targets of an application, or as statistics over time between a source and a target. plus
 * adds the statistics of the most recent data; params holds the STATS options as "-START",
 * value, "-END", value, "-ROLLUPINTERVAL", value.
 */
public class ReportStmt extends Stmt {

	public enum Kind {
		LEE, LEE_APPLICATION, LEE_STATS
	}

	public final Kind kind;
	public final boolean plus;
	public final String source;
	public final String target;
	public final String application;
	public final List<String> params;

	/**
	 * Not set by the constructor, so it stays null until setCaller runs.
	 */
	private Context.Caller caller;

	public ReportStmt(Kind kind, boolean plus, String source, String target, String application, List<String> params) {
		this.kind = kind;
		this.plus = plus;
		this.source = source;
		this.target = target;
		this.application = application;
		// The list is kept as given, not copied, so later changes to it show here.
		this.params = params;
	}

	@Override
	public Object execute(Compiler c) throws MetaDataRepositoryException {
		// Each execute makes a new ReportCommandManager around this statement and the compiler.
		return new ReportCommandManager(this, c).execute();
	}

	public Context.Caller getCaller() {
		return caller;
	}

	public void setCaller(Context.Caller caller) {
		this.caller = caller;
	}
}
