/*
 * Keeps the settings for two repositories, metadata and metering, and lazily opens one cached JDBC
 * connection for each, with autocommit turned off. Subclasses supply the driver loading, the URL
 * format and the DDL for the history table. The query methods all work on the metadata connection
 * and read or change the TaldadexMigrationHistory table or read WEBACTION_VERSION. Each one
 * commits on success, and on failure it rolls back and rethrows. close() rolls back and closes
 * both connections, and the next call opens them again. Lookups turn the file name into a forward
 * name by replacing its first character with 'v' and then match it as a LIKE prefix.
 */
package com.alrivo.upgrade.runtime.mdrhandler;

import com.alrivo.upgrade.runtime.migrationfileshandler.MigrationFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class MDRProvider
{
    /**
     * These fields are set by MDRFactory. The metering connection reuses dbLoc and dbName and
     * differs only in its credentials.
     */
    String dbType;
    String dbName;
    String dbLoc;
    String dbUname;
    String dbPass;
    String meteringUname;
    String meteringPass;

    /**
     * Resolved against the directory given by the com.alrivo.upgrade.VersionUpdateFile system
     * property.
     */
    public static final String Webaction_versionFileName = "UpdateWebaction_Version.sql";
    /**
     * Same value that getCurrentTaldadexVersion returns when WEBACTION_VERSION has no row.
     */
    public static final String defaultVersion = "4.0.3";

    private static final Logger logger = LogManager.getLogger(MDRProvider.class);
    /**
     * One cached connection per repository. Each stays null until first use and is set back to
     * null by close().
     */
    private Connection metadataConn = null;
    private Connection meteringConn = null;

    public String getDBType()
    {
        return dbType;
    }

    public String getDBName()
    {
        return dbName;
    }

    public String getDBLoc()
    {
        return dbLoc;
    }

    public String getDBUname()
    {
        return dbUname;
    }

    public String getDBPass()
    {
        return dbPass;
    }

    public String getMeteringUname()
    {
        return meteringUname;
    }

    public String getMeteringPass()
    {
        return meteringPass;
    }

    /**
     * JDBC Methods
     */

    /**
     * Creates and returns a JDBC connection to the underlying metadata database repository.
     * 
     * @return Connection to the metadata database repository.
     */
    public Connection getConnection() throws SQLException
    {
        return getJdbcConnection(MigrationFile.RepositoryType.METADATA_REPOSITORY);
    }

    /**
     * Creates and returns a JDBC connection to the underlying metadata and/or metering database repositories.
     * 
     * @return Connection to the metadata/metering database repository.
     */
    public synchronized Connection getJdbcConnection(MigrationFile.RepositoryType repoType) throws SQLException
    {
        Connection conn = null;

        if (repoType == MigrationFile.RepositoryType.METADATA_REPOSITORY)
        {
            // A closed or missing connection is reopened. setJdbcConnection stores the new
            // connection in the field, so the field is what gets returned below.
            if (metadataConn == null || metadataConn.isClosed())
            {
                conn = setJdbcConnection(MigrationFile.RepositoryType.METADATA_REPOSITORY);
            }
            conn = metadataConn;
        }
        else if (repoType == MigrationFile.RepositoryType.METERING_REPOSITORY)
        {
            if (meteringConn == null || meteringConn.isClosed())
            {
                conn = setJdbcConnection(MigrationFile.RepositoryType.METERING_REPOSITORY);
            }
            conn = meteringConn;
        }
        else
        {
            throw new SQLException("Unable to connect to repository: " + repoType.toString());
        }

        return conn;
    }

    /**
     * Set JDBC Connection for metadata and/or metering
     */
    private Connection setJdbcConnection(MigrationFile.RepositoryType repoType) throws SQLException
    {
        Connection conn = null;

        if (repoType == MigrationFile.RepositoryType.METADATA_REPOSITORY)
        {
            // The credentials go both to getJDBCURL and to DriverManager. The driver is loaded
            // again before every new connection.
            String dbURL = getJDBCURL(this.dbLoc, this.dbName, this.dbUname, this.dbPass);
            setJDBCDriver();
            conn = metadataConn = DriverManager.getConnection(dbURL, this.dbUname, this.dbPass);
            // With autocommit off, every caller must either commit or roll back, and close()
            // discards anything left uncommitted.
            metadataConn.setAutoCommit(false);
        }
        else if (repoType == MigrationFile.RepositoryType.METERING_REPOSITORY)
        {
            // Only the user name and password differ from the metadata connection. Location and
            // database name are shared.
            String dbURL = getJDBCURL(this.dbLoc, this.dbName, this.meteringUname, this.meteringPass);
            setJDBCDriver();
            conn = meteringConn = DriverManager.getConnection(dbURL, this.meteringUname, this.meteringPass);
            meteringConn.setAutoCommit(false);
        }
        else
        {
            throw new SQLException("Unable to connect to repository: " + repoType.toString());
        }

        return conn;
    }

    /**
     * Close JDBC Connection
     */
    public void close() throws SQLException
    {
        if (metadataConn != null)
        {
            // Rolling back before closing discards any statement that was run but not committed.
            // The field is then set to null so the next getJdbcConnection opens a fresh
            // connection.
            metadataConn.rollback();
            metadataConn.close();
            metadataConn = null;
        }

        if (meteringConn != null)
        {
            meteringConn.rollback();
            meteringConn.close();
            meteringConn = null;
        }

    }

    abstract void setJDBCDriver();

    abstract String getJDBCURL(String metaDataRepositoryLocation, String metaDataRepositoryName,
            String metaDataRepositoryUname, String metaDataRepositoryPass);

    /**
     * Migration History related methods
     */

    /**
     * Check whether the TaldadexMigrationHistory table exists
     */
    public boolean isMigrationHistoryTableExist() throws Exception
    {
        boolean result = false;
        Connection conn = getConnection();
        // database should be stored as default case (upper or lower)
        try (ResultSet rs = conn.getMetaData().getTables(null, null, "TaldadexMigrationHistory".toUpperCase(), null))
        {
            if (rs.next())
            {
                result = true;
            }
            rs.close();
            // Commit closes the read transaction on the shared connection.
            conn.commit();
        }
        catch (Exception e)
        {
            if (conn != null)
            {
                conn.rollback();
            }
            // The failure is wrapped in a plain Exception that carries only the original message
            // text.
            throw new Exception(
                    "Failure in checking whether the Migration History Table exists or not." + e.getMessage());
        }
        return result;
    }

    /**
     * Create a MigrationHistory Table
     */
    public abstract void createMigrationHistoryTable() throws Exception;

    /**
     * Check whether a migration file existed in the database
     */
    public boolean isMigrationFileExist(MigrationFile migrationFile) throws Exception
    {
        // Turns the name into its forward form. For example, "X1__init.sql" becomes "v1__init.sql"
        // and matches stored names that start with that text. An empty name throws
        // ArrayIndexOutOfBoundsException.
        char[] chars = migrationFile.getName().toCharArray();
        chars[0] = 'v';
        String forwardMigrationName = String.valueOf(chars);

        boolean result = false;
        Connection conn = getConnection();
        String query = "select * from TaldadexMigrationHistory where filename like ? and version = ?";

        try (PreparedStatement stmt = conn.prepareStatement(query))
        {
            stmt.setString(1, forwardMigrationName + "%");
            // The version is compared as text, so "1.0" and "1.00" are different versions.
            stmt.setString(2, String.valueOf(migrationFile.getVersion()));
            try (ResultSet rs = stmt.executeQuery())
            {
                if (rs.next())
                {
                    result = true;
                }
                conn.commit();
            }
        }
        catch (Exception e)
        {
            if (conn != null)
            {
                conn.rollback();
            }
            logger.error("Failure in checking whether the migration file, {}, in version {} exists.",
                    migrationFile.getName(), migrationFile.getVersion());
            throw e;
        }
        return result;
    }

    /**
     * Insert a migration file into TaldadexMigrationHistory into database
     */
    public void insertMigrationFile(MigrationFile migrationFile) throws Exception
    {
        Connection conn = getConnection();
        // ID is left out so the identity column fills it. The stored FileName is the name as
        // given, not the 'v' form used by the lookups.
        String query = "insert into TaldadexMigrationHistory(Version,Description, Type, REPOSITORY_TYPE, ORMNAME, FileName, Path, Installed_by, Installed_on, STATE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = conn.prepareStatement(query))
        {
            // Object values pass through String.valueOf, so a null one is stored as the text
            // "null". Enums are stored by their toString, and getMigrationFiles reads them back
            // with valueOf.
            stmt.setString(1, String.valueOf(migrationFile.getVersion()));
            stmt.setString(2, String.valueOf(migrationFile.getDescription()));
            stmt.setString(3, String.valueOf(migrationFile.getType()));
            stmt.setString(4, String.valueOf(migrationFile.getRepositoryType()));
            stmt.setString(5, String.valueOf(migrationFile.getOrmName()));
            stmt.setString(6, String.valueOf(migrationFile.getName()));
            stmt.setString(7, String.valueOf(migrationFile.getPath()));
            stmt.setString(8, String.valueOf(migrationFile.getInstalledBy()));
            stmt.setString(9, String.valueOf(migrationFile.getInstalled_on()));
            stmt.setString(10, String.valueOf(migrationFile.getState()));
            stmt.executeUpdate();
            conn.commit();
        }
        catch (Exception e)
        {
            if (conn != null)
            {
                conn.rollback();
            }
            logger.error("Failure in inserting migration file {} in version {} into database.",
                    migrationFile.getName(), migrationFile.getVersion());
            throw e;
        }
    }

    /**
     * Remove a migration file from TaldadexMigrationHistory table from database
     */
    public void deleteMigrationFile(MigrationFile migrationFile) throws Exception
    {
        // Uses the same 'v' prefix pattern as isMigrationFileExist and deletes every row with that
        // version whose file name matches it, so one call can remove several rows.
        char[] chars = migrationFile.getName().toCharArray();
        chars[0] = 'v';
        String forwardMigrationName = String.valueOf(chars);

        Connection conn = getConnection();
        String query = "delete from TaldadexMigrationHistory where filename like ? and version = ?";

        try (PreparedStatement stmt = conn.prepareStatement(query))
        {
            stmt.setString(1, forwardMigrationName + "%");
            stmt.setString(2, String.valueOf(migrationFile.getVersion()));
            stmt.executeUpdate();
            conn.commit();
        }
        catch (Exception e)
        {
            if (conn != null)
            {
                conn.rollback();
            }
            logger.error("Failure in deleting the migration file {} in version {}.", migrationFile.getName(),
                    migrationFile.getVersion());
            throw e;
        }
    }

    /**
     * Get a list of migration files based on the filter parameters
     */
    public List<MigrationFile> getMigrationFiles(String selectClause, String whereClause, String orderByClause)
            throws Exception
    {
        // No values are bound, so the clauses must not contain '?' placeholders.
        return getMigrationFiles(selectClause, whereClause, orderByClause, new String[0]);
    }

    private List<MigrationFile> getMigrationFiles(String selectClause, String whereClause, String orderByClause,
            String... params) throws Exception
    {
        List<MigrationFile> migrationFiles = new ArrayList<MigrationFile>();
        Connection conn = getConnection();

        // A null or empty clause is left out, and for the select clause "*" is used instead. For
        // example, ("*", "type = 'JAVA_ORM'", "id desc") gives "select * from
        // TaldadexMigrationHistory  where type = 'JAVA_ORM' order by id desc".
        String query = "select " + (selectClause == null || selectClause.isEmpty() ? "*" : selectClause)
                + " from TaldadexMigrationHistory "
                + (whereClause == null || whereClause.isEmpty() ? "" : " where " + whereClause)
                + (orderByClause == null || orderByClause.isEmpty() ? "" : " order by " + orderByClause);

        try (PreparedStatement stmt = conn.prepareStatement(query))
        {
            for (int i = 0; i < params.length; i++)
            {
                // Parameters are bound in order, and JDBC indexes start at 1.
                stmt.setString(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery())
            {
            while (rs.next())
            {
                MigrationFile migrationFile = new MigrationFile();
                // Columns are read by name, so a narrower select clause that leaves one out makes
                // this fail.
                migrationFile.setId(rs.getInt("ID"));
                migrationFile.setName(rs.getString("FILENAME"));
                migrationFile.setVersion(rs.getString("VERSION"));
                migrationFile.setPath(rs.getString("PATH"));
                migrationFile.setDescription(rs.getString("DESCRIPTION"));
                migrationFile
                        .setType(MigrationFile.MigrationType.valueOf(rs.getString("TYPE").toUpperCase()));
                migrationFile.setRepositoryType(MigrationFile.RepositoryType.valueOf(rs.getString("REPOSITORY_TYPE")));
                migrationFile.setOrmName(rs.getString("ORMNAME"));
                migrationFile.setInstalledBy(rs.getString("Installed_by"));
                migrationFile.setState(
                        MigrationFile.MigrationFileState.valueOf(rs.getString("STATE").toUpperCase()));
                migrationFile.setInstalled_on(rs.getString("Installed_on"));

                migrationFiles.add(migrationFile);
            }
            conn.commit();
            }
        }
        catch (Exception e)
        {
            if (conn != null)
            {
                conn.rollback();
            }
            throw e;
        }

        return migrationFiles;
    }

    /**
     * Get the last executed forward migration file
     */
    public MigrationFile getLastExecutedForwardMigrationFile() throws Exception
    {
        // Ids come from an identity column, so "id desc" puts the most recently inserted row
        // first. If the table is empty the result is null. All rows are still loaded even though
        // only the first one is used.
        String orderByClause = "id desc";
        MigrationFile lastExecutedMigrationFile = null;

        try
        {
            List<MigrationFile> migrationFiles = getMigrationFiles("*", null, orderByClause);

            if (migrationFiles != null && !migrationFiles.isEmpty())
            {
                lastExecutedMigrationFile = migrationFiles.get(0);
            }
        }
        catch (Exception e)
        {
            logger.error(
                    "Failure in getting the last executed forward migration file from TaldadexMigrationHistory table.");
            throw e;
        }
        return lastExecutedMigrationFile;
    }

    /**
     * Get the last executed forward migration file, which was not from a ORM method
     */
    public MigrationFile getLastExecutedNotORMForwardMigrationFile() throws Exception
    {
        // Rows whose type text is JAVA_ORM are excluded, so the newest row of any other type is
        // returned.
        String whereClause = "type != 'JAVA_ORM'";
        String orderByClause = "id desc";
        MigrationFile lastExecutedMigrationFile = null;

        try
        {
            List<MigrationFile> migrationFiles = getMigrationFiles("*", whereClause, orderByClause);

            if (migrationFiles != null && !migrationFiles.isEmpty())
            {
                lastExecutedMigrationFile = migrationFiles.get(0);
            }
        }
        catch (Exception e)
        {
            logger.error(
                    "Failure in getting the last executed forward migration file from TaldadexMigrationHistory table.");
            throw e;
        }
        return lastExecutedMigrationFile;
    }

    /**
     * Get the last executed forward migration file, which was from a ORM method
     */
    public MigrationFile getLastExecutedORMForwardMigrationFile() throws Exception
    {
        // Only rows typed JAVA_ORM are kept, so the newest ORM row is returned, or null if there
        // is none.
        String whereClause = "type = 'JAVA_ORM'";
        String orderByClause = "id desc";
        MigrationFile lastExecutedMigrationFile = null;

        try
        {
            List<MigrationFile> migrationFiles = getMigrationFiles("*", whereClause, orderByClause);

            if (migrationFiles != null && !migrationFiles.isEmpty())
            {
                lastExecutedMigrationFile = migrationFiles.get(0);
            }
        }
        catch (Exception e)
        {
            logger.error(
                    "Failure in getting the last executed forward migration file from the TaldadexMigrationHistory table.");
            throw e;
        }
        return lastExecutedMigrationFile;
    }

    /**
     * Get the forward migration file from TaldadexMigrationHistory table based on file name and version
     */
    public MigrationFile getMigrationFile(String fileName, String version) throws Exception
    {
        char[] chars = fileName.toCharArray();
        chars[0] = 'v';
        String forwardMigrationName = String.valueOf(chars);

        MigrationFile migrationFile = null;
        String whereClause = "filename like ?";
        List<String> params = new ArrayList<String>();
        params.add(forwardMigrationName + "%");

        // With a null version the match is by name alone. Because there is no order by clause,
        // which matching row comes first is up to the database.
        if (version != null)
        {
            whereClause += " and version = ?";
            params.add(version);
        }

        try
        {
            List<MigrationFile> migrationFiles = getMigrationFiles("*", whereClause, null,
                    params.toArray(new String[0]));

            if (migrationFiles != null && !migrationFiles.isEmpty())
            {
                migrationFile = migrationFiles.get(0);
            }
        }
        catch (Exception e)
        {
            logger.error("Failure in getting the migration file, " + fileName
                    + " from TaldadexMigrationHistory table.");
            throw e;
        }
        return migrationFile;
    }

    public List<MigrationFile> getAllMigrtionFiles() throws Exception
    {
        List<MigrationFile> migrationFiles = new ArrayList<MigrationFile>();
        // Ascending ids list the rows in the order they were inserted.
        String orderByClause = "id ASC";
        try
        {
            migrationFiles = getMigrationFiles("*", null, orderByClause);
        }
        catch (Exception e)
        {
            // The cause is reduced to its message inside a new plain Exception.
            throw new Exception("Failure in getting the all migration files from TaldadexMigrationHistory table."
                    + e.getMessage());
        }

        return migrationFiles;
    }

    public String getCurrentTaldadexVersion() throws Exception
    {
        String version = null;
        Connection conn = getConnection();

        String query = "select * from WEBACTION_VERSION";

        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query))
        {
            // Only the first row's VERSION value is used. An empty table gives "4.0.3".
            if (rs.next())
            {
                version = rs.getString("VERSION");
            }
            else
            {
                // No version row: fall back to the default version
                version = "4.0.3";
            }
            conn.commit();
        }
        catch (Exception e)
        {
            if (conn != null)
            {
                conn.rollback();
            }
            throw new Exception("Failure in getting the current taldadex version." + e.getMessage());
        }
        return version;
    }

    public void updateMigrationFile(MigrationFile migrationFile) throws Exception
    {
        Connection conn = getConnection();
        // Matches FileName exactly, not by the 'v' prefix pattern, and updates every row with that
        // name. ID and ORMNAME are left unchanged.
        String query = "update TaldadexMigrationHistory set " + "Installed_by = ?, " + "Description = ?, "
                + "Type = ?, " + "REPOSITORY_TYPE = ?, " + "Path = ?, " + "Version = ?, " + "STATE = ?, "
                + "Installed_on = ? " + "where FileName = ?";

        try (PreparedStatement stmt = conn.prepareStatement(query))
        {
            stmt.setString(1, String.valueOf(migrationFile.getInstalledBy()));
            stmt.setString(2, String.valueOf(migrationFile.getDescription()));
            stmt.setString(3, String.valueOf(migrationFile.getType()));
            stmt.setString(4, String.valueOf(migrationFile.getRepositoryType()));
            stmt.setString(5, String.valueOf(migrationFile.getPath()));
            stmt.setString(6, String.valueOf(migrationFile.getVersion()));
            stmt.setString(7, String.valueOf(migrationFile.getState()));
            stmt.setString(8, String.valueOf(migrationFile.getInstalled_on()));
            stmt.setString(9, String.valueOf(migrationFile.getName()));
            stmt.executeUpdate();
            conn.commit();
        }
        catch (Exception e)
        {
            if (conn != null)
            {
                conn.rollback();
            }
            logger.error("Failure in inserting migration file {} in version {} into database.",
                    migrationFile.getName(), migrationFile.getVersion());
            throw e;
        }
    }

    public void updateWebactionVersionTable() throws Exception
    {
        // The system property must be set, because a missing one makes getProperty return null and
        // concat throw NullPointerException. For example, "/opt/upd" gives
        // "/opt/upd/UpdateWebaction_Version.sql" on a system that uses '/' as separator.
        String path = System.getProperty("com.alrivo.upgrade.VersionUpdateFile").concat(File.separator)
                .concat(Webaction_versionFileName);
        Connection conn = getConnection();

        try
        {
            ScriptRunner sr = new ScriptRunner(conn);
            Reader reader = new BufferedReader(new FileReader(path));
            // The MyBatis ScriptRunner runs the statements in the file on the shared metadata
            // connection, and the commit after it keeps them.
            sr.runScript(reader);
            conn.commit();
        }
        catch (Exception e)
        {
            if (conn != null)
            {
                conn.rollback();
            }
            logger.error("Failed to update the webaction_version table");
            throw e;
        }
    }
}
