/*
 * Abstract base for Java migration classes: JavaFileExecuter calls initialize and then migrate,
 * and migrate uses the accessors here to reach the database. JAVA_JDBC migrations can get only a
 * JDBC connection for their repository type. JAVA_ORM migrations can get only the metadata
 * repository or DB-ops singletons, and these also require a non-empty ORM name; any other pairing
 * throws.
 */
package com.alrivo.upgrade.runtime.migrationfileshandler;

import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.upgrade.runtime.Utility.UpgradeUtility;
import com.alrivo.upgrade.runtime.mdrhandler.MDRProvider;

import java.sql.Connection;

public abstract class Migrator {
	private MigrationFile.MigrationType migrationType;
	private MigrationFile.RepositoryType repoType;
	private MDRProvider mdrProvider;
	private String ormName;
	
	public abstract void migrate() throws Exception;
	
	public void initialize(MigrationFile.MigrationType migrationType, MigrationFile.RepositoryType repoType,
			MDRProvider mdrProvider, String ormName) {
		this.migrationType = migrationType;
		this.repoType = repoType;
		this.mdrProvider = mdrProvider;
		this.ormName = ormName;
	}
	
	public Connection getJdbcConnection() throws Exception {
		if (migrationType == MigrationFile.MigrationType.JAVA_JDBC) {
			return mdrProvider.getJdbcConnection(repoType);
		} else {
			throw new Exception("JDBC connection to: " + repoType.toString() + " is not available for migration type: "
					+ migrationType.toString());
		}
	}

	public MetadataRepository getMetadataRepository() throws Exception {
		
		if (migrationType == MigrationFile.MigrationType.JAVA_ORM) {
			if (ormName == null || ormName.isEmpty()) {
				throw new Exception("Orm name cannot be empty or null.");
			}
			// The singleton is returned only after UpgradeUtility has set it up for this provider
			// and ORM name, so these two calls must stay in this order; the same holds for
			// getMetadataDBOps.
			UpgradeUtility.initializeMetadataRepository(mdrProvider, ormName);
			return MetadataRepository.getINSTANCE();
		} else {
			throw new Exception("ORM connection to: " + repoType.toString() + " is not available for migration type: "
					+ migrationType.toString());
		}
	}

	public MetaDataDBOps getMetadataDBOps() throws Exception {
		if (migrationType == MigrationFile.MigrationType.JAVA_ORM) {
			if (ormName == null || ormName.isEmpty()) {
				throw new Exception("Orm name cannot be empty or null.");
			}
			UpgradeUtility.initializeMetadataDBOps(mdrProvider, ormName);
			return MetaDataDBOps.getInstance();
		} else {
			throw new Exception("ORM connection to: " + repoType.toString() + " is not available for migration type: "
					+ migrationType.toString());
		}
	}

}
