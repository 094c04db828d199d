package com.alrivo.runtime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.metaRepository.DerbyMD;
import com.alrivo.metaRepository.MetaDataDbProvider;
import com.alrivo.metaRepository.OracleMD;
import com.alrivo.metaRepository.PostgresMD;
import com.alrivo.upgrade.runtime.mdrhandler.MDRFactory;

public class BaseServer {

	private static final Logger logger = LogManager.getLogger(BaseServer.class);

	private static final String METADATA_REPOSITORY_DB = "taldadex.cluster.metaDataRepositoryDB";

	protected static volatile MetaDataDbProvider metaDataDbProvider;

	/**
	 * Chooses the metadata repository database from taldadex.cluster.metaDataRepositoryDB
	 * (derby, postgres or oracle; derby when unset).
	 */
	public static void setMetaDataDbProviderDetails() {
		String db = System.getProperty(METADATA_REPOSITORY_DB);
		if (db == null || db.trim().isEmpty()) {
			db = MDRFactory.DERBY;
		}
		switch (db.trim().toLowerCase()) {
		case MDRFactory.DERBY:
			metaDataDbProvider = new DerbyMD();
			break;
		case MDRFactory.POSTGRES:
			metaDataDbProvider = new PostgresMD();
			break;
		case MDRFactory.ORACLE:
			metaDataDbProvider = new OracleMD();
			break;
		default:
			throw new IllegalArgumentException(METADATA_REPOSITORY_DB + " must be one of " + MDRFactory.DERBY + ", "
					+ MDRFactory.POSTGRES + " or " + MDRFactory.ORACLE + ", not '" + db + "'");
		}
		if (logger.isInfoEnabled()) {
			logger.info("Metadata repository database: " + db.trim().toLowerCase());
		}
	}
}
