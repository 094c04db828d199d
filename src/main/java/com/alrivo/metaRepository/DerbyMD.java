/*
 * Supplies the metadata repository's Derby connection settings: DerbyMDR builds the JDBC URL from
 * location, name, user and password, and the driver is Derby's network client.
 */
package com.alrivo.metaRepository;

import com.alrivo.upgrade.runtime.mdrhandler.DerbyMDR;

public class DerbyMD extends MetaDataDbProvider {

	private final DerbyMDR mdr = new DerbyMDR();

	@Override
	public String getJDBCURL(String metaDataRepositoryLocation, String metaDataRepositoryName,
			String metaDataRepositoryUname, String metaDataRepositoryPass) {
		return mdr.getJDBCURL(metaDataRepositoryLocation, metaDataRepositoryName, metaDataRepositoryUname,
				metaDataRepositoryPass);
	}

	@Override
	public String getJDBCDriver() {
		return "org.apache.derby.jdbc.ClientDriver";
	}
}
