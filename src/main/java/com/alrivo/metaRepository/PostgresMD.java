/*
 * Supplies PostgreSQL JDBC details for the metadata repository. The plain URL comes from a
 * PostgreSQL handler, and an SSL variant appends certificate-checking parameters to it.
 */
package com.alrivo.metaRepository;

import com.alrivo.upgrade.runtime.mdrhandler.MDRFactory;
import com.alrivo.upgrade.runtime.mdrhandler.PostgresMDR;

public class PostgresMD extends MetaDataDbProvider {

	private final PostgresMDR mdr = (PostgresMDR) MDRFactory.getOurMetadataDB(MDRFactory.POSTGRES, null, null, null, null, null, null);

	@Override
	public String getJDBCURL(String metaDataRepositoryLocation, String metaDataRepositoryName,
			String metaDataRepositoryUname, String metaDataRepositoryPass) {
		return mdr.getJDBCURL(metaDataRepositoryLocation, metaDataRepositoryName, metaDataRepositoryUname,
				metaDataRepositoryPass);
	}

	/**
	 * The plain URL with SSL on, the server's certificate verified against the given root
	 * certificate.
	 */
	public String getJDBCSslURL(String metaDataRepositoryLocation, String metaDataRepositoryName,
			String metaDataRepositoryUname, String metaDataRepositoryPass, String certPath) {
		// The parameters are appended with "&", so the base URL must already contain a query
		// string. verify-full checks the server certificate against the root certificate at
		// certPath and also verifies the host name.
		return getJDBCURL(metaDataRepositoryLocation, metaDataRepositoryName, metaDataRepositoryUname,
				metaDataRepositoryPass) + "&ssl=true&sslmode=verify-full&sslrootcert=" + certPath;
	}

	@Override
	public String getJDBCDriver() {
		return "org.postgresql.Driver";
	}
}
