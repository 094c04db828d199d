/*
 * Shared string names and keys used across the runtime: queue and stream names, a configuration
 * property key, operation and table metadata keys with their values, and load-balance identifiers.
 */
package com.alrivo.runtime;

public class Constants {
  public static final String CONSOLEQUEUE = "consoleQueue";
  public static final String EXCEPTIONSTREAM = "exceptionsStream";
  public static final String SCHEMA = "schema";
  public static final String APP_LEVEL_LOGGING = "taldadex.cluster.appLevelLogging";
  public static final String OPERATION_NAME = "OperationName";
  public static final String OPERATION_INSERT = "INSERT";
  public static final String OPERATION_UPDATE = "UPDATE";
  public static final String OPERATION_DELETE = "DELETE";
  public static final String OPERATION_META_PKUPDATE = "PK_UPDATE";
  public static final String LOAD_BALANCE_INFO_UUID = "01e2c3ec-e7fc-0e51-b069-28cfe9165d2d";
  public static final String LOAD_BALANCE_SERVER_HEALTH_MAP = "#LoadRebalanceServerHealth";
  public static final String LOAD_BALANCE_APP_HEALTH_MAP = "#LoadRebalanceAppHealth";
  /**
   * DDL_OPERATION is upper-case but SELECT_OPERATION is mixed-case, and equals is case-sensitive,
   * so a match must use these exact spellings.
   */
  public static final String DDL_OPERATION = "DDL";
  public static final String SELECT_OPERATION = "Select";
  public static final String TABLE_NAME = "TableName";
  public static final String OPERATION_TYPE = "OperationType";
}
