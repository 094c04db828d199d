/*
 * Runs a migration SQL script with MyBatis ScriptRunner on a JDBC connection for the file's
 * repository type. It commits afterwards, or rolls back, logs and rethrows on failure. getQuery
 * separately reads a script into one string.
 */
package com.alrivo.upgrade.runtime.migrationfileshandler;

import com.alrivo.upgrade.runtime.mdrhandler.MDRProvider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLFileExecuter {
	
	private static Logger logger = LogManager.getLogger(SQLFileExecuter.class);
	
	public void execute(MigrationFile migrationFile, MDRProvider mdrProvider) throws Exception {	
		logger.info("Running the SQL file {}", migrationFile.getName());
		Connection conn = null;

		try {
			conn = mdrProvider.getJdbcConnection(migrationFile.getRepositoryType());
			// Path and name are joined directly, so the path must end with a separator; for
			// example, "/m/" and "a.sql" give "/m/a.sql".
			String path = migrationFile.getPath() + migrationFile.getName();
			ScriptRunner sr = new ScriptRunner(conn);
			Reader reader = new BufferedReader(new FileReader(path));
			try (Reader r = reader) {
				// With stop-on-error set, the first failing statement throws, and the exception
				// reaches the rollback below.
				sr.setStopOnError(true);
				sr.runScript(r);
			}
			conn.commit();
		} catch (Exception e) {
			if (conn != null) {
				conn.rollback();
			}
			logger.error("SQL execution error.", e);
			throw e;
		}
	}
	
	public String getQuery(String aSQLScriptFilePath) throws Exception {

		StringBuffer sb = new StringBuffer();

		try {
			BufferedReader in = new BufferedReader(new FileReader(aSQLScriptFilePath));
			String line;
			while ((line = in.readLine()) != null) {
				// Each line has "\n " appended, so lines "a" and "b" give "a\n b\n ".
				sb.append(line + "\n ");
			}
			in.close();
		} catch (Exception e) {
			throw e;
		}
		return sb.toString();
	}
}
