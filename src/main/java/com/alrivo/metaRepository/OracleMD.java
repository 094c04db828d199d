/*
 * Supplies the Oracle JDBC driver class name directly. The connection URL is built by an Oracle
 * handler created with no connection settings.
 */
package com.alrivo.metaRepository;

import com.alrivo.upgrade.runtime.mdrhandler.MDRFactory;
import com.alrivo.upgrade.runtime.mdrhandler.OracleMDR;

public class OracleMD extends MetaDataDbProvider {

	/**
	 * Created once per instance with every setting null; only its URL building is used.
	 */
	private final OracleMDR mdr = (OracleMDR) MDRFactory.getOurMetadataDB(MDRFactory.ORACLE, null, null, null, null, null, null);

	@Override
	public String getJDBCURL(String metaDataRepositoryLocation, String metaDataRepositoryName,
			String metaDataRepositoryUname, String metaDataRepositoryPass) {
		return mdr.getJDBCURL(metaDataRepositoryLocation, metaDataRepositoryName, metaDataRepositoryUname,
				metaDataRepositoryPass);
	}

	@Override
	public String getJDBCDriver() {
		return "oracle.jdbc.driver.OracleDriver";
	}
}
