/*
 * Holds one release's version, its default ORM name, and its forward and backward migration file
 * arrays; the arrays are stored and returned as given, without copying.
 */
package com.alrivo.upgrade.runtime.migrationfileshandler;

public class ReleaseUpgradeSchema {

	String version;
	/**
	 * This field has a getter but no setter, so only code in this package can assign it.
	 */
	String defaultORM;
	MigrationFile[] forwardMigrationFiles;
	MigrationFile[] backwardMigrationFiles;
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
		
	public MigrationFile[] getForwardMigrationFiles() {
		return forwardMigrationFiles;
	}

	public void setForwardMigrationFiles(MigrationFile[] forwardMigrationFiles) {
		this.forwardMigrationFiles = forwardMigrationFiles;
	}

	public MigrationFile[] getBackwardMigrationFiles() {
		return backwardMigrationFiles;
	}

	public void setBackwardMigrationFiles(MigrationFile[] backwardMigrationFiles) {
		this.backwardMigrationFiles = backwardMigrationFiles;
	}

	public String getDefaultORM() {
		return defaultORM;
	}
}
