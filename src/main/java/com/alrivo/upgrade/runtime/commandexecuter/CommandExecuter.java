/*
 * Runs the three upgrade commands against the metadata repository: forward migration, undo of the
 * last forward migration, and listing executed migrations. Each command first resolves a database
 * provider through getMDRProvider and builds a MigrationHistoryTableHandler on it. That handler is
 * passed to the manifest and file handlers so they share one view of the history table. Every
 * failure is logged and ends the process with exit status 1, and the provider is closed only when
 * the command finishes without an exception.
 */
package com.alrivo.upgrade.runtime.commandexecuter;

import com.alrivo.runtime.NodeStartUp;
import com.alrivo.runtime.ReadConfigFile;
import com.alrivo.upgrade.runtime.Utility.UpgradeUtility;
import com.alrivo.upgrade.runtime.mdrhandler.MDRFactory;
import com.alrivo.upgrade.runtime.mdrhandler.MDRProvider;
import com.alrivo.upgrade.runtime.migrationfileshandler.MigrationFile;
import com.alrivo.upgrade.runtime.migrationfileshandler.MigrationFilesHandler;
import com.alrivo.upgrade.runtime.migrationhistorytable.MigrationHistoryTableHandler;
import com.alrivo.upgrade.runtime.migrationmanifest.MigrationManifestHandler;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandExecuter {
    /**
     * Lowest current version that forwardMigration accepts; it is compared through
     * MigrationManifestHandler.compareVersion in doSupportUpgrade.
     */
    private static String fromSupportversion = "4.0.5";
    private static Logger logger = LogManager.getLogger(CommandExecuter.class);


    public static void forwardMigration(String dbType, String dbName, String dbLoc, String dbUname,
                                        String dbPass, String meteringUsername, String meteringPass)
    {
        try {
            MDRProvider mdrProvider = getMDRProvider(dbType, dbName, dbLoc, dbUname, dbPass, meteringUsername, meteringPass);
            logger.info("Starting the forward migration ...");
            MigrationHistoryTableHandler migrationHistoryTableHandler = new MigrationHistoryTableHandler(mdrProvider);
            String currentTaldadexVersion = migrationHistoryTableHandler.getCurrentTaldadexVersion();
            logger.info("the current taldadex version is: {}", currentTaldadexVersion);
            // The version gate runs before updateWebactionVersionTable and before any migration
            // file, so an unsupported source version exits with status 1 without changing the
            // repository.
            if (!(doSupportUpgrade(currentTaldadexVersion)))
            {
                System.exit(1);
            }
            mdrProvider.updateWebactionVersionTable();
            MigrationFile lastExecutedForwardMigrationFile = migrationHistoryTableHandler.getLastExecutedForwardMigrationFile();
            MigrationManifestHandler migrationManifestHandler = new MigrationManifestHandler(migrationHistoryTableHandler);
            // The manifest handler uses the last forward file already recorded in the history
            // table, together with the current version, to pick which forward files still need to
            // run.
            List<MigrationFile> migrationFiles = migrationManifestHandler.getListOfExecutingForwardMigrationFiles(
                    lastExecutedForwardMigrationFile,
                    currentTaldadexVersion);
            MigrationFilesHandler migrationFilesHandler = new MigrationFilesHandler(migrationHistoryTableHandler);
            migrationFilesHandler.executeForward(migrationFiles);
            mdrProvider.close();
        }
        catch (Exception exp)
        {
            // Any failure, including one inside executeForward, ends the process with status 1;
            // mdrProvider.close is skipped on this path.
            logger.error("Stopped Migration. Failed to migrate to the latest.", exp);
            System.exit(1);
        }
    }

    public static void info(String dbType, String dbName, String dbLoc, String dbUname,
                                        String dbPass, String meteringUsername, String meteringPass)
    {
        try {
            logger.info("Getting the list of all executed migrations from Migration History Table.");
            // The info command only reads the history table and prints it; it applies no
            // migration.
            MDRProvider mdrProvider = getMDRProvider(dbType, dbName, dbLoc, dbUname, dbPass, meteringUsername, meteringPass);
            MigrationHistoryTableHandler migrationHistoryTableHandler = new MigrationHistoryTableHandler(mdrProvider);
            List<MigrationFile> migrationFiles = migrationHistoryTableHandler.getAllMigrations();
            MigrationFilesHandler migrationFilesHandler = new MigrationFilesHandler(migrationHistoryTableHandler);
            migrationFilesHandler.printMigrationFiles(migrationFiles);
            mdrProvider.close();

        }
        catch (Exception exp)
        {
            logger.error("Failed to get list of migrations.", exp);
            System.exit(1);
        }
    }

    public static void undo (String dbType, String dbName, String dbLoc, String dbUname,
                                    String dbPass, String meteringUsername, String meteringPass)
    {
        try
        {
            logger.info("Undo the previous migration ...");
            MDRProvider mdrProvider = getMDRProvider(dbType, dbName, dbLoc, dbUname,
                    dbPass, meteringUsername, meteringPass);
            MigrationHistoryTableHandler migrationHistoryTableHandler = new MigrationHistoryTableHandler(mdrProvider);
            MigrationFile lastExecutedForwardMigrationFile = migrationHistoryTableHandler.getLastExecutedForwardMigrationFile();
            MigrationManifestHandler migrationManifestHandler = new MigrationManifestHandler(migrationHistoryTableHandler);
            // The backward list is chosen by the manifest handler from the last forward file
            // recorded in the history table.
            List<MigrationFile> migrationFiles = migrationManifestHandler.getListOfExecutingBackwardMigrationFiles(
                    lastExecutedForwardMigrationFile);
            MigrationFilesHandler migrationFilesHandler = new MigrationFilesHandler(migrationHistoryTableHandler);
            migrationFilesHandler.executeBackward(migrationFiles);
            mdrProvider.close();
        }
        catch (Exception exp)
        {
            logger.error("Stopped Backward Migration. Failed to undo to the current version migrations.", exp);
            System.exit(1);
        }
    }


    /**
     * Builds the provider from command-line values, falling back to configuration for any that are
     * null or empty. For example, with only dbType given, the platform home, property file and key
     * store are loaded once. dbName, dbLoc, dbUname and dbPass then come from their property keys,
     * while dbType keeps the given value.
     */
    private static MDRProvider getMDRProvider(String dbType, String dbName, String dbLoc, String dbUname,
                                           String dbPass, String meteringUname, String meteringPass) throws Exception {
        Properties properties = null;
        // Any missing parameter is taken from the properties file and key store
        if (dbType == null || dbType.isEmpty()
                || dbName == null || dbName.isEmpty()
                || dbLoc == null || dbLoc.isEmpty()
                || dbUname == null || dbUname.isEmpty()
                || dbPass == null || dbPass.isEmpty()
                || meteringUname == null || meteringUname.isEmpty()
                || meteringPass == null || meteringPass.isEmpty()
        ){
            try {
                logger.info("Getting the parameters from the properties file.");
                // Platform home is set before the property file is read, and key-store entries are
                // merged into the same Properties object afterwards; a failure in any step is
                // rethrown with the original as cause.
                NodeStartUp.setPlatformHome();
                properties = ReadConfigFile.setAllPropertiesFromPropertyFile();
                NodeStartUp.setAllPropertiesFromKeyStore(properties);
            }
            catch (Exception exp)
            {
                throw  new Exception("Cannot get the unset properties from the system, please try again.", exp);
            }
        }
        dbType = dbType != null && ! dbType.isEmpty()? dbType: (String)properties.get(NodeStartUp.InitializerParams.Params.getMetadataDb());
        dbName = dbName != null && ! dbName.isEmpty()? dbName: (String)properties.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryDBname());
        dbLoc = dbLoc != null && ! dbLoc.isEmpty()? dbLoc: (String)properties.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryLocation());
        dbUname = dbUname != null && ! dbUname.isEmpty()? dbUname: (String)properties.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryUname());
        dbPass = dbPass != null && ! dbPass.isEmpty()? dbPass: (String)properties.get(NodeStartUp.InitializerParams.Params.getMetaDataRepositoryPass());
        // Segmentation follows the SaaS flag set by Parser, so isSaaS must be set before this
        // runs.
        UpgradeUtility.isLicenseSegmented = UpgradeUtility.isSaaS;
        if (!UpgradeUtility.isLicenseSegmented)
        {
            // Outside SaaS, any metering credentials passed in are replaced by the metadata DB
            // user and password.
            meteringUname = dbUname;
            meteringPass = dbPass;
            logger.info("Metering is sharing Metadata repository.");
        }
        else {
            // In SaaS mode each metering credential falls back to its own property key when not
            // given.
            meteringPass = meteringPass != null && !meteringPass.isEmpty() ? meteringPass : (String) properties.get(NodeStartUp.InitializerParams.Params.getMeteringRepositoryPass());
            meteringUname = meteringUname != null && !meteringUname.isEmpty() ? meteringUname : (String) properties.get(NodeStartUp.InitializerParams.Params.getMeteringRepositoryUname());
        }
        MDRProvider mdrProvider = MDRFactory.getOurMetadataDB(dbType, dbName, dbLoc,
                dbUname, dbPass, meteringUname, meteringPass);
        return mdrProvider;
    }

    /**
     * Returns false only when compareVersion(currentVersion, "4.0.5") yields -1, which the error
     * message treats as a version below 4.0.5; any other result allows the upgrade.
     */
    private static boolean doSupportUpgrade(String currentVersion)
    {
        boolean supportUpgrade = true;
        if ( MigrationManifestHandler.compareVersion( currentVersion, fromSupportversion) == -1)
        {
            logger.error("This upgrade is supporting from version 4.0.5 and above. Please use other upgrade solutions.");
            return false;
        }
        return supportUpgrade;
    }
}
