package com.alrivo.source.lib.enums;

/**
 * The kind of database a database reader connects to; Default lets the JDBC driver of the
 * connection URL decide.
 */
public enum DatabaseProviderTypes {
	Default, Oracle, SQLServer, MySQL, PostgreSQL
}
