/*
 * Holds process-wide upgrade flags and wires the metadata repository's database layer to the
 * connection details supplied by an MDRProvider. Both initializers mark the process as upgrading,
 * record the ORM name, publish the DB type as a system property, reset MetaDataDBOps and hand it
 * the provider's location, name and credentials. Only initializeMetadataRepository goes on to load
 * the cache, version and repository maps.
 */
package com.alrivo.upgrade.runtime.Utility;

import com.alrivo.metaRepository.MDCache;
import com.alrivo.metaRepository.MetaDataDBOps;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.VersionManager;
import com.alrivo.runtime.BaseServer;
import com.alrivo.upgrade.runtime.mdrhandler.MDRProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpgradeUtility
{
    public static boolean isUpgrading = false;
    /**
     * Set by CommandExecuter.getMDRProvider from isSaaS; when false, metering reuses the metadata
     * DB user and password.
     */
    public static boolean isLicenseSegmented = false;
    /**
     * Set from the -s option by Parser before any command runs.
     */
    public static Boolean isSaaS = false;
    public static String metada_source;
    private static Logger logger = LogManager.getLogger(UpgradeUtility.class);


    public static void initializeMetadataRepository(MDRProvider mdrProvider, String ormName ) throws Exception{
        isUpgrading = true;
        metada_source = ormName;
        logger.info("orm name file is "+ormName);
        System.setProperty("taldadex.cluster.metaDataRepositoryDB",mdrProvider.getDBType());
        BaseServer.setMetaDataDbProviderDetails();
        MetaDataDBOps.reset();
        MetaDataDBOps.setDBDetails(mdrProvider.getDBLoc(),mdrProvider.getDBName(), mdrProvider.getDBUname(),
            mdrProvider.getDBPass());
        MDCache.getInstance().initMaps();
        VersionManager.getInstance().initMaps();
        MetadataRepository.getINSTANCE().initialize();

    }


    public static void initializeMetadataDBOps (MDRProvider mdrProvider, String ormName){
        isUpgrading = true;
        metada_source =ormName;
        logger.info("orm name file is "+ormName);
        System.setProperty("taldadex.cluster.metaDataRepositoryDB",mdrProvider.getDBType());
        BaseServer.setMetaDataDbProviderDetails();
        MetaDataDBOps.reset();
        MetaDataDBOps.setDBDetails(mdrProvider.getDBLoc(), mdrProvider.getDBName(), mdrProvider.getDBUname(),
                mdrProvider.getDBPass());
    }
}
