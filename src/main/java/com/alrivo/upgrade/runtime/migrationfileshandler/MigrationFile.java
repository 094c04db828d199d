/*
 * A plain mutable record of one migration file and its install outcome. Each field has a getter
 * and setter that store or return the value unchanged, with no validation, so nulls and any
 * strings are accepted. Besides id, which starts at 0, only the repository type and the state
 * start with a value.
 */
package com.alrivo.upgrade.runtime.migrationfileshandler;

/**
 * One migration file as listed in a release's manifest and as recorded in the migration history table.
 */
public class MigrationFile {

	public enum MigrationType {
		SQL, JAVA_JDBC, JAVA_ORM
	}

	public enum RepositoryType {
		METADATA_REPOSITORY, METERING_REPOSITORY
	}

	public enum MigrationFileState {
		SUCCESS, FAIL, UNDO_FAILED
	}

	private int id;
	private String name;
	private String version;
	private String path;
	private String description;
	private MigrationType type;
	/**
	 * Defaults to the metadata repository, so a record whose setRepositoryType is never called
	 * counts as a metadata migration.
	 */
	private RepositoryType repositoryType = RepositoryType.METADATA_REPOSITORY;
	private String ormName;
	private String installedBy;
	/**
	 * Kept as text rather than a date type; nothing here parses it or checks its format.
	 */
	private String installed_on;
	/**
	 * Starts as FAIL, so a record reads SUCCESS only after setState sets it; a record built and
	 * never updated looks failed.
	 */
	private MigrationFileState state = MigrationFileState.FAIL;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public MigrationType getType() {
		return type;
	}

	public void setType(MigrationType type) {
		this.type = type;
	}

	public RepositoryType getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(RepositoryType repositoryType) {
		this.repositoryType = repositoryType;
	}

	public String getOrmName() {
		return ormName;
	}

	public void setOrmName(String ormName) {
		this.ormName = ormName;
	}

	public String getInstalledBy() {
		return installedBy;
	}

	public void setInstalledBy(String installedBy) {
		this.installedBy = installedBy;
	}

	public String getInstalled_on() {
		return installed_on;
	}

	public void setInstalled_on(String installed_on) {
		this.installed_on = installed_on;
	}

	public MigrationFileState getState() {
		return state;
	}

	public void setState(MigrationFileState state) {
		this.state = state;
	}
}
