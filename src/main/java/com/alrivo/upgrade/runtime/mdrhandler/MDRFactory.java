/*
 * Chooses the MDRProvider subclass that matches a database type name and fills in its connection
 * settings. It returns a provider that is ready for getConnection, or null when the type is not
 * recognized.
 */
package com.alrivo.upgrade.runtime.mdrhandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MDR Factory
 */
public class MDRFactory {

    public static final String DERBY = "derby";
    public static final String POSTGRES = "postgres";
    public static final String ORACLE = "oracle";

    private static Logger logger = LogManager.getLogger(MDRFactory.class);

    public static MDRProvider getOurMetadataDB(String databaseType, String databaseName,
            String databaseLoc, String databaseUname, String databasePass,
            String meteringUname, String meteringPass) {
        MDRProvider metadataDBProvider;
        // The match ignores case, so "Derby" and "DERBY" both select DerbyMDR. A null databaseType
        // throws NullPointerException here.
        switch (databaseType.toLowerCase()) {
            case DERBY:
                metadataDBProvider = new DerbyMDR();
                break;
            case ORACLE:
                metadataDBProvider = new OracleMDR();
                break;
            case POSTGRES:
                metadataDBProvider = new PostgresMDR();
                break;

            default:
                logger.warn("metadataDB field is not set to one of the options " + DERBY + ", "
                        + ORACLE + ", or " + POSTGRES);
                // Callers must check for null, because an unknown type only produces a warning.
                return null;

        }
        // The fields are package-private, so the factory sets them directly. dbType keeps the
        // caller's original spelling, not the lowercased form used for the switch.
        metadataDBProvider.dbType = databaseType;
        metadataDBProvider.dbLoc = databaseLoc;
        metadataDBProvider.dbName = databaseName;
        metadataDBProvider.dbUname = databaseUname;
        metadataDBProvider.dbPass = databasePass;
        metadataDBProvider.meteringUname = meteringUname;
        metadataDBProvider.meteringPass = meteringPass;
        return metadataDBProvider;
    }

}
