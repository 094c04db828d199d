/*
 * Holds the enabled flag, retry count and interval for auto-resume. It does not extend Stmt and
 * has no execute, so other code reads its final fields directly.
 */
package com.alrivo.runtime.compiler.stmts;

public class CreateAutoResumeStatement {


	public final boolean enableAutoResume;
	public final int count;
	public final long interval;
	
	public CreateAutoResumeStatement(boolean enableAutoResume, int count, long interval) {
		this.enableAutoResume = enableAutoResume;
		this.count = count;
		this.interval = interval;
	}
}
