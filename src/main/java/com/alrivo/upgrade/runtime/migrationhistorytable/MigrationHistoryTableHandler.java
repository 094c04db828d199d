/*
 * Keeps the record of which migration files have run by passing every read and write on to one
 * MDRProvider, adding table-existence checks around some of the calls. Lookups such as the
 * single-file fetch and the full list return null when the history table is absent. The three
 * "last executed" lookups instead create the table in that case and return null. Inserting
 * replaces any matching record by deleting it first. The same provider is exposed to
 * MigrationManifestHandler, which uses its concrete type to pick a manifest file.
 */
package com.alrivo.upgrade.runtime.migrationhistorytable;

import com.alrivo.upgrade.runtime.mdrhandler.MDRProvider;
import com.alrivo.upgrade.runtime.migrationfileshandler.MigrationFile;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrationHistoryTableHandler {

	/**
	 * The single collaborator every method delegates to; package-private and also handed out
	 * through getMdrProvider.
	 */
	MDRProvider mdrProvider;
	private static Logger logger = LogManager.getLogger(MigrationHistoryTableHandler.class);

	public MigrationHistoryTableHandler(MDRProvider mdrProvider) {

		this.mdrProvider = mdrProvider;
	}

	public boolean isMigartionHistoryTableExist() throws Exception {

		return mdrProvider.isMigrationHistoryTableExist();
	}

	public void createMigrationHistoryTable() throws Exception {

		mdrProvider.createMigrationHistoryTable();
	}

	/**
	 * A null result can mean either that the history table is missing, in which case the provider
	 * is never queried, or whatever the provider returns for an unknown file and version.
	 */
	public MigrationFile getMigrationFile(String fileName, String version) throws Exception {

		if (!isMigartionHistoryTableExist()) {

			return null;
		}

		MigrationFile migrationFile = mdrProvider.getMigrationFile(fileName, version);

		return migrationFile;
	}

	public boolean isMigrationFileExist(MigrationFile migrationFile) throws Exception {

		return mdrProvider.isMigrationFileExist(migrationFile);

	}

	/**
	 * The existence check, delete and insert are three separate provider calls, so an existing
	 * record with the same identity is replaced by the new one.
	 */
	public void insertMigrationFile(MigrationFile migrationFile) throws Exception {

		if (mdrProvider.isMigrationFileExist(migrationFile)) {

			mdrProvider.deleteMigrationFile(migrationFile);
		}

		mdrProvider.insertMigrationFile(migrationFile);
	}

	/**
	 * Throws only when the history table itself is absent; otherwise the record goes straight to
	 * the provider's update.
	 */
	public void updateMigrationFile(MigrationFile migrationFile) throws Exception {

		if (!mdrProvider.isMigrationHistoryTableExist()) {

			throw new Exception(
					"Migration file " + migrationFile.getName() + " doesn't exist in the MigrationHistoryTable");
		}

		mdrProvider.updateMigrationFile(migrationFile);
	}

	public void deleteMigrationFile(MigrationFile migrationFile) throws Exception {

		mdrProvider.deleteMigrationFile(migrationFile);
	}

	/**
	 * On a first run the table is missing, so it is created and null is returned; the manifest
	 * handler reads null as "nothing executed yet" and starts from the current version.
	 */
	public MigrationFile getLastExecutedForwardMigrationFile() throws Exception {

		MigrationFile migrationFile = null;

		boolean tableExist = isMigartionHistoryTableExist();

		if (tableExist) {

			migrationFile = mdrProvider.getLastExecutedForwardMigrationFile();

			if (migrationFile != null) {

				logger.info("The last executed migration file is: {} in version {}.", migrationFile.getName(),
						migrationFile.getVersion());
			}
		}

		else {

			logger.info("Migration History Table doesn't exist will create it.");

			createMigrationHistoryTable();
		}

		return migrationFile;
	}

	/**
	 * Same create-if-missing pattern as getLastExecutedForwardMigrationFile, but the provider is
	 * asked for the last non-ORM forward file.
	 */
	public MigrationFile getLastExecutedNotORMForwardMigrationFile() throws Exception {

		MigrationFile migrationFile = null;

		boolean tableExist = isMigartionHistoryTableExist();

		if (tableExist) {

			migrationFile = mdrProvider.getLastExecutedNotORMForwardMigrationFile();

			if (migrationFile != null) {

				logger.info("The last executed Not ORM migration file is: {} in version {}.", migrationFile.getName(),
						migrationFile.getVersion());
			}
		}

		else {

			logger.info("Migration History Table doesn't exist will create it.");

			createMigrationHistoryTable();
		}

		return migrationFile;
	}

	/**
	 * Same create-if-missing pattern again, here asking the provider for the last ORM forward
	 * file.
	 */
	public MigrationFile getLastExecutedORMForwardMigrationFile() throws Exception {

		MigrationFile migrationFile = null;

		boolean tableExist = isMigartionHistoryTableExist();

		if (tableExist) {

			migrationFile = mdrProvider.getLastExecutedORMForwardMigrationFile();

			if (migrationFile != null) {

				logger.info("The last executed ORM migration file is: {} in version {}.", migrationFile.getName(),
						migrationFile.getVersion());
			}
		}

		else {

			logger.info("Migration History Table doesn't exist will create it.");

			createMigrationHistoryTable();
		}

		return migrationFile;
	}

	public String getCurrentTaldadexVersion() throws Exception {

		return mdrProvider.getCurrentTaldadexVersion();
	}

	/**
	 * Returns null rather than an empty list when the table is absent, so callers must check for
	 * null before iterating.
	 */
	public List<MigrationFile> getAllMigrations() throws Exception {

		List<MigrationFile> migrationFiles = null;

		if (isMigartionHistoryTableExist()) {

			migrationFiles = mdrProvider.getAllMigrtionFiles();
		}

		return migrationFiles;
	}

	public MDRProvider getMdrProvider() {
		return mdrProvider;
	}
}
