/*
 * Holds the target entity and the new auto-resume settings for one object. execute passes the
 * object to the compiler's compileAlterAutoResumeStmt, which reads the values back through the
 * getters. Every field is final and set once in the constructor.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;

public class AlterAutoResumeStmt extends Stmt{

	private final EntityType entityType;
	private final String objectName;
	private final int autoResumeCount;
	private final long autoResumeInterval;
	private final boolean enableAutoResume;
	
	/**
	 * enableAutoResume is a boxed Boolean but is stored in a primitive, so a null argument throws
	 * NullPointerException here. The count and interval are stored as given, with no range check.
	 */
	public AlterAutoResumeStmt(EntityType entityType, String objectName, Boolean enableAutoResume, int autoResumeCount, long autoResumeInterval) {
		this.entityType = entityType;
		this.objectName = objectName;
		this.enableAutoResume = enableAutoResume;
		this.autoResumeCount = autoResumeCount;
		this.autoResumeInterval = autoResumeInterval;
	}

	public EntityType getEntityType() {
		return this.entityType;
	}

	public String getObjectName() {
		return this.objectName;
	}

	public int getAutoResumeCount() {
		return this.autoResumeCount;
	}

	public long getAutoResumeInterval() {
		return this.autoResumeInterval;
	}
	
	/**
	 * Reports the flag as given, separate from the count and interval, which are kept even when it
	 * is false.
	 */
	public boolean autoResumeEnabled() {
		return this.enableAutoResume;
	}

	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
		return c.compileAlterAutoResumeStmt(this);
	}

}
