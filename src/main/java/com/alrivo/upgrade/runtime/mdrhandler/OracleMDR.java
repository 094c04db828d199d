/*
 * Oracle variant of the metadata repository provider. It loads the Oracle JDBC driver, treats the
 * repository location as the full JDBC URL, creates the migration history table and records each
 * forward migration file under a computed ID. Both database methods take a connection from
 * getConnection and commit after their single statement. On any exception they roll back, log and
 * rethrow, so the caller stops.
 */
package com.alrivo.upgrade.runtime.mdrhandler;

import com.alrivo.upgrade.runtime.migrationfileshandler.MigrationFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleMDR extends MDRProvider {
	
	private static Logger logger = LogManager.getLogger(OracleMDR.class);
	
	/**
	 * The package-private constructor means instances can only be created from within this
	 * package.
	 */
	OracleMDR() {
	}
	@Override
	public void setJDBCDriver() {
		try {
			// Loading with initialize=false through the system class loader defers static
			// initialization until newInstance creates an instance.
			Class.forName("oracle.jdbc.driver.OracleDriver", false, ClassLoader.getSystemClassLoader()).newInstance();
		} catch (ClassNotFoundException e) {
			logger.error("Oracle JDBC jar may be missing; "+ e);
		} catch (InstantiationException e) {
			logger.error("JDBC driver instantiation failed, please check: "+ e);
		} catch (IllegalAccessException e) {
			logger.error("Currently executing method does not have access to instantiate the jdbc driver: " + e);
		}	
	}

	@Override
	public String getJDBCURL(String metaDataRepositoryLocation, String metaDataRepositoryName,
			String metaDataRepositoryUname, String metaDataRepositoryPass) {
		// The location is returned unchanged, so it must already be a complete Oracle JDBC URL;
		// the other arguments do not affect the result.
		return metaDataRepositoryLocation;
	}
	
	@Override
	public void createMigrationHistoryTable() throws Exception {
		Connection conn = getConnection();
		// ID is a plain number column with no key or sequence, so insertMigrationFile supplies its
		// value; every other column is varchar(256).
		String query = "create table TaldadexMigrationHistory(" + "ID" + " " + "number" + ", " + "Version" + " "
				+ "varchar(256)" + "," + "Description" + " " + "varchar(256)" + "," + "Type" + " " + "varchar(256)"
				+ "," + "FileName" + " " + "varchar(256)" + "," + "REPOSITORY_TYPE" + " " + "varchar(256)" + ","
				+ "ORMNAME" + " " + "varchar(256)" + "," + "Path" + " " + "varchar(256)" + "," + "Installed_by" + " "
				+ "varchar(256)" + "," + "Installed_on" + " " + "varchar(256)" + "," + "STATE" + " " + "varchar(256)"
				+ ")";

		try (Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(query);
			conn.commit();
		} catch (Exception e) {
			if (conn != null) {
				conn.rollback();
			}
			logger.error("Failure in creating Migration History table.");
			throw e;
		}
	}
	
	@Override
	public void insertMigrationFile(MigrationFile migrationFile) throws Exception {
		Connection conn = getConnection();
		// ID continues from the last executed forward migration record. For example, a last ID of
		// 7 gives 8, and an empty history gives 1.
		MigrationFile lastMigrationFile = getLastExecutedForwardMigrationFile();
		int id;
		if (lastMigrationFile != null) {
			id = lastMigrationFile.getId() + 1;
		} else
			id = 1;
		String query = "insert into TaldadexMigrationHistory(" + "ID" + ", " + "Version" + ", "
				+ "Description" + ", " + "Type" + ", " + "REPOSITORY_TYPE" + ", " + "ORMNAME" + ", " + "FileName"
				+ ", " + "Path" + ", " + "Installed_by" + ", " + "Installed_on" + ", " + "STATE" + ") " + "values "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			stmt.setInt(1, id);
			// String.valueOf stores a null getter result as the text "null" rather than as SQL
			// NULL.
			stmt.setString(2, String.valueOf(migrationFile.getVersion()));
			stmt.setString(3, String.valueOf(migrationFile.getDescription()));
			stmt.setString(4, String.valueOf(migrationFile.getType()));
			stmt.setString(5, String.valueOf(migrationFile.getRepositoryType()));
			stmt.setString(6, String.valueOf(migrationFile.getOrmName()));
			stmt.setString(7, String.valueOf(migrationFile.getName()));
			stmt.setString(8, String.valueOf(migrationFile.getPath()));
			stmt.setString(9, String.valueOf(migrationFile.getInstalledBy()));
			stmt.setString(10, String.valueOf(migrationFile.getInstalled_on()));
			stmt.setString(11, String.valueOf(migrationFile.getState()));
			stmt.executeUpdate();
			conn.commit();
		} catch (Exception e) {
			if (conn != null) {
				conn.rollback();
			}
			logger.error("Failure in inserting migration file {} in version {} into database.",
					migrationFile.getName(), migrationFile.getVersion());
			throw e;
		}
	}
}
