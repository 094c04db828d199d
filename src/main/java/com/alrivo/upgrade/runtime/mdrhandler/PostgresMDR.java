/*
 * PostgreSQL variant of the metadata repository provider. It loads the PostgreSQL driver and
 * builds a JDBC URL that carries the user and password. It also checks for and creates the
 * migration history table, and removes the forward record that a backward file undoes. Each
 * database method takes a connection from getConnection and commits on success; on any exception
 * it rolls back, logs and rethrows.
 */
package com.alrivo.upgrade.runtime.mdrhandler;

import com.alrivo.upgrade.runtime.migrationfileshandler.MigrationFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostgresMDR extends MDRProvider {
	
	private static Logger logger = LogManager.getLogger(PostgresMDR.class);
	
	PostgresMDR() {
	}
	@Override
	public void setJDBCDriver() {
		try {
			// Failures are logged with only the exception message and are not rethrown, so a
			// missing driver surfaces when a connection is later opened.
			Class.forName("org.postgresql.Driver").newInstance();
		} catch (InstantiationException e) {
			logger.error("Unable to create db connection : " + e.getMessage());
		} catch (IllegalAccessException e) {
			logger.error("Unable to create db connection : " + e.getMessage());
		} catch (ClassNotFoundException e) {
			logger.error("Unable to create db connection : " + e.getMessage());
		}
	}

	@Override
	public String getJDBCURL(String metaDataRepositoryLocation, String metaDataRepositoryName,
			String metaDataRepositoryUname, String metaDataRepositoryPass) {
	return "jdbc:postgresql://" + metaDataRepositoryLocation + "?user=" + metaDataRepositoryUname + "&password="
	        + metaDataRepositoryPass;
	}
	
	@Override
	public boolean isMigrationHistoryTableExist() throws Exception {
		Connection conn = getConnection();
		// to_regclass returns NULL when no such relation exists, so a non-null name column means
		// the table is present. The unquoted name is folded to lower case here and in the create
		// statement, so the two match.
		String query = "select to_regclass('TaldadexMigrationHistory') as name;";
		boolean result = false;
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query);) {
			if (rs.next() && rs.getString("name") != null) {
				result = true;
			}
			conn.commit();
		} catch (Exception e) {
			if (conn != null) {
				conn.rollback();
			}
			logger.error("Failure in checking whether the Migration History Table exists or not.");
			throw e;
		}
		return result;
	}
	
	@Override
	public void createMigrationHistoryTable() throws Exception {
		Connection conn = getConnection();
		// A serial type makes ID an auto-incrementing, non-null primary key, so the database can
		// assign its values.
		String query = "create table TaldadexMigrationHistory(" + "ID" + " " + "serial not null primary key" + "," + "Version" + " "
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
	public void deleteMigrationFile(MigrationFile migrationFile) throws Exception {
		Connection conn = getConnection();
		// The recorded forward file is matched by the backward file's name with its first
		// character replaced by 'v'.
		char[] chars = migrationFile.getName().toCharArray();
		// An empty name throws here, before any query runs. For example, "u3_drop.sql" becomes
		// "v3_drop.sql".
		chars[0] = 'v';
		String forwardMigrationName = String.valueOf(chars);
		String query = "delete from TaldadexMigrationHistory where filename like ? and version = ?";

		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			// The trailing % matches any recorded filename that starts with that name, and the
			// version must also match, so only records of that version are removed.
			stmt.setString(1, forwardMigrationName + "%");
			stmt.setString(2, String.valueOf(migrationFile.getVersion()));
			stmt.executeUpdate();
			conn.commit();
		} catch (Exception e) {
			if (conn != null) {
				conn.rollback();
			}
			logger.error("Failure in deleting the migration file {} in version {}", migrationFile.getName(),
					migrationFile.getVersion());
			throw e;
		}
	}
}
