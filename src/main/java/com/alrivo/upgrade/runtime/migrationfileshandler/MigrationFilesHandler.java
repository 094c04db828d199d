/*
 * Runs migration files in list order and keeps the history table in step with them. A forward run
 * records each file before executing it and marks it SUCCESS afterwards. A backward run looks up
 * the matching forward record, refuses to undo one marked FAIL, then executes the undo file and
 * deletes the record. JAVA_JDBC and JAVA_ORM files go to JavaFileExecuter and SQL files to
 * SQLFileExecuter, both using the provider held by the history-table handler; the first failure
 * stops the loop and is rethrown.
 */
package com.alrivo.upgrade.runtime.migrationfileshandler;

import com.alrivo.upgrade.runtime.migrationhistorytable.MigrationHistoryTableHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrationFilesHandler {
	
	/**
	 * All history reads and writes go through this handler, and so does the provider passed to the
	 * executers.
	 */
	private MigrationHistoryTableHandler migrationHistoryTableHandler;
	private static Logger logger = LogManager.getLogger(MigrationFilesHandler.class);

	public MigrationFilesHandler(MigrationHistoryTableHandler migrationHistoryTableHandler) {
		this.migrationHistoryTableHandler = migrationHistoryTableHandler;
	}
	
	public void executeForward(List<MigrationFile> forwardMigrationFilesList)
			throws Exception {
		
		for (MigrationFile migrationFile : forwardMigrationFilesList) {
			
			logger.info("Executing file {}", migrationFile.getName());
			// Installed-by is the operating-system user running this process, and installed-on is
			// the local time in yyyy/MM/dd HH:mm:ss form.
			migrationFile.setInstalledBy(System.getProperty("user.name"));
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");  
			migrationFile.setInstalled_on(dateFormat.format(System.currentTimeMillis()));
			// The record is inserted before execution, so a file that then fails keeps its row
			// with whatever state it carried in, and no SUCCESS update follows.
			migrationHistoryTableHandler.insertMigrationFile(migrationFile);
			
			try {
					
				// Any other type throws here; the catch below logs and rethrows it, which stops
				// the remaining files.
				if(migrationFile.getType().equals(MigrationFile.MigrationType.JAVA_JDBC) ||
						migrationFile.getType().equals(MigrationFile.MigrationType.JAVA_ORM)) {
					JavaFileExecuter javaFileExecuter = new JavaFileExecuter();
					javaFileExecuter.execute(migrationFile, migrationHistoryTableHandler.getMdrProvider());
				} else if(migrationFile.getType().equals(MigrationFile.MigrationType.SQL)) {
					SQLFileExecuter sqlFileExecuter = new SQLFileExecuter();
					sqlFileExecuter.execute(migrationFile, migrationHistoryTableHandler.getMdrProvider());
				} else
					throw new Exception("Cannot run the migrationfile file, " + migrationFile.getName()
							+ ", the migration type is unknown.");
	
			} catch (Exception ex) {
				logger.error("Failure in running {} in version {}.", migrationFile.getName(), migrationFile.getVersion(),
						ex);
				throw ex;
			}
			
			// This is reached only when execution returned normally, and the update turns the row
			// inserted above into a success record.
			migrationFile.setState(MigrationFile.MigrationFileState.SUCCESS);
			migrationHistoryTableHandler.updateMigrationFile(migrationFile);
			logger.info("Run migration file {} in version {} successfully.", migrationFile.getName(),
					migrationFile.getVersion());
		}
	}

	
	public void executeBackward(List<MigrationFile> backwardMigrationFilesList)
			throws Exception {
		MigrationFile forwardMigrationFile = null;
		for (MigrationFile migrationFile : backwardMigrationFilesList) {
			try {
				forwardMigrationFile = migrationHistoryTableHandler.getMigrationFile(migrationFile.getName(), migrationFile.getVersion());
				
				// Nothing to undo when no matching forward file is recorded.
				if (forwardMigrationFile == null) {
					continue;
				}
				
				
				// A FAIL state means the forward run did not complete, so the undo is refused and
				// the catch marks that record UNDO_FAILED.
				if (forwardMigrationFile.getState().equals (MigrationFile.MigrationFileState.FAIL)) {
					throw new Exception("Migration File " + forwardMigrationFile.getName() + " is not successfully executed. "
							+ "please fix the error and then run the undo.");
				}
				
				// The type is compared by its string form, so these literals must match the enum
				// constant names exactly.
				if (migrationFile.getType().toString().equals("JAVA_JDBC") ||
						migrationFile.getType().toString().equals("JAVA_ORM")) {
					JavaFileExecuter javaFileExecuter = new JavaFileExecuter();
					javaFileExecuter.execute(migrationFile, migrationHistoryTableHandler.getMdrProvider());
				} else if (migrationFile.getType().toString().equals("SQL")) {
					SQLFileExecuter sqlFileExecuter = new SQLFileExecuter();
					sqlFileExecuter.execute(migrationFile, migrationHistoryTableHandler.getMdrProvider());
				}
				
				// Delete the migration file from MDR after successfully executing the backward migration file
				// so that it won't get executed if Undo is invoked again.
				migrationHistoryTableHandler.deleteMigrationFile(migrationFile);
			} catch (Exception exp) {
				logger.error("Failure in running {} in version {}.", migrationFile.getName(), migrationFile.getVersion(),
						exp);
				// The forward record, not the backward file, is marked UNDO_FAILED, so the failed
				// undo stays visible in the history.
				forwardMigrationFile.setState(MigrationFile.MigrationFileState.UNDO_FAILED);
				migrationHistoryTableHandler.updateMigrationFile(forwardMigrationFile);
				throw exp;
			}
			logger.info("Run migration file {} in version {} successfully.", migrationFile.getName(),
					migrationFile.getVersion());
		}
	}


	/**
	 * Prints the files as a fixed-width console table. A null list prints just the header and the
	 * closing border. Values longer than their column width push the rest of that row to the right
	 * rather than being cut.
	 */
	public void printMigrationFiles(List<MigrationFile> migrtionFiles) {
		System.out.format(
				"+-------------------------------------------------+------------+------------------------------------------+----------+---------------------+-----------------------+----------------------+---------------------+----------+%n");
		System.out.format(
				"| File Name                                       | Version    | Description                              | Type     | Repository Type     | ORM File Name         | Installed By         | Installed On        | State    |%n");
		System.out.format(
				"+-------------------------------------------------+------------+------------------------------------------+----------+---------------------+-----------------------+----------------------+---------------------+----------+%n");

		String format = "| %-47s | %-10s | %-40s | %-8s |%-20s | %-20s | %-20s | %-10s | %-8s |%n";
		if (migrtionFiles != null) {
			for (MigrationFile migrationFile : migrtionFiles) {
				System.out.format(format, migrationFile.getName(), migrationFile.getVersion(),
						migrationFile.getDescription(), migrationFile.getType(), migrationFile.getRepositoryType(),
						migrationFile.getOrmName(), migrationFile.getInstalledBy(), migrationFile.getInstalled_on(),
						migrationFile.getState());
			}
		}
		System.out.format(
				"+-------------------------------------------------+------------+------------------------------------------+----------+---------------------+----------------------+----------------------+---------------------+----------+%n");
	}
}
