/*
 * Gathers the settings of a connection profile, including endpoint, port, credentials, SSL
 * options, extra details and a JDBC URL. The constructor passes the name and strict flag to
 * CreateStmt, tagged as CONNECTIONPROFILE. execute passes the object to the compiler's
 * compileCreateConnectionProfile. Every field is public and mutable and is stored without
 * validation.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.security.Password;

import java.util.Map;

public class CreateConnectionProfileStmt extends CreateStmt
{

	public String connectionProfileType;
	public String endpoint;
	/**
	 * The port is held as a String, so its format is not checked here.
	 */
	public String port;
	public String username;
	/**
	 * Held as a Password object rather than a String.
	 */
	public Password password;
	public String serviceType;
	public boolean isSslEnabled;
	/**
	 * The SSL settings are stored alongside isSslEnabled without being checked against it.
	 */
	public Map<String, Object> sslConfig;
	public String otherConnectionDetails;
	public String jdbcConnectionUrl;

	public CreateConnectionProfileStmt(String name, String connectionProfileType, String endpoint, String port,
			String username, Password password, String serviceType, boolean isSslEnabled, Map<String, Object> sslConfig,
			String otherConnectionDetails, String jdbcConnectionUrl, boolean strict)
	{
		super(EntityType.CONNECTIONPROFILE, name, strict);
		this.connectionProfileType = connectionProfileType;
		this.endpoint = endpoint;
		this.port = port;
		this.username = username;
		this.password = password;
		this.serviceType = serviceType;
		this.isSslEnabled = isSslEnabled;
		this.sslConfig = sslConfig;
		this.otherConnectionDetails = otherConnectionDetails;
		this.jdbcConnectionUrl = jdbcConnectionUrl;

	}

	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException
	{
		return c.compileCreateConnectionProfile(this);
	}

}
