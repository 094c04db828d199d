/*
 * Derby client-server implementation of the metadata repository provider. It supplies the three
 * pieces MDRProvider leaves abstract: loading the Derby network client driver, building a
 * host-and-database JDBC URL, and creating the migration history table with Derby DDL.
 */
package com.alrivo.upgrade.runtime.mdrhandler;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DerbyMDR extends MDRProvider
{
    private static final Logger logger = LogManager.getLogger(DerbyMDR.class);

    @Override
    public void setJDBCDriver()
    {
        try
        {
            // The class is loaded without initializing it, but newInstance forces initialization,
            // so the driver is ready before DriverManager.getConnection is called. Failures are
            // only logged, so a missing driver shows up later as a connection error.
            Class.forName("org.apache.derby.jdbc.ClientDriver", false, ClassLoader.getSystemClassLoader()).newInstance();
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
        {
            logger.error("Unable to create db connection : " + e.getMessage());
        }
    }

    @Override
    public String getJDBCURL(String metaDataRepositoryLocation, String metaDataRepositoryName, String metaDataRepositoryUname,
            String metaDataRepositoryPass)
    {
        return "jdbc:derby://" + metaDataRepositoryLocation + "/" + metaDataRepositoryName;
    }

    @Override
    public void createMigrationHistoryTable() throws Exception
    {
        Connection conn = getConnection();
        // ID is an identity column, so the insert in MDRProvider leaves it out and rows get
        // increasing ids, which the "id desc" lookups rely on. Every other column, including
        // Installed_on, is varchar(256).
        String createTablestmtString = "create table TaldadexMigrationHistory(" + "ID integer generated always as "
                + "identity constraint pkId primary key, " + "Version varchar(256),"
                + "Description varchar(256)," + "Type varchar(256)," + "FileName varchar(256),"
                + "REPOSITORY_TYPE varchar(256)," + "ORMNAME varchar(256)," + "Path varchar(256),"
                + "Installed_by varchar(256)," + "Installed_on varchar(256)," + "STATE varchar(256)" + ")";

        try (Statement stmt = conn.createStatement())
        {
            stmt.executeUpdate(createTablestmtString);
            // The shared connection has autocommit off, so the DDL only takes effect once this
            // commit runs.
            conn.commit();
        }
        catch (Exception e)
        {
            if (conn != null)
            {
                conn.rollback();
            }
            logger.error("Failure in creating Migration History table.");
            // The original exception is rethrown after the rollback, so the caller sees the
            // driver's own error.
            throw e;
        }
    }
}
