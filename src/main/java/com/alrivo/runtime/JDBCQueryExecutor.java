package com.alrivo.runtime;

import com.alrivo.proc.events.WAEvent;
import com.alrivo.security.Password;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the rows of one table of an outside database through JDBC: by key, by a list of keys or
 * all of them. The reader properties name the database (ConnectionURL, Username, Password), the
 * Table, its Columns (comma separated, in the order of the record's fields; all when empty), the
 * column KeyToMap that keys are compared with, FetchSize and connectionRetryPolicy.
 */
public class JDBCQueryExecutor {

	private static final Logger logger = LogManager.getLogger(JDBCQueryExecutor.class);

	/**
	 * Table and column names are pasted into the SQL text, so only plain identifiers or
	 * double-quoted ones, dotted or not, pass. Key values always go in as bound parameters.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*(\\.[A-Za-z_][A-Za-z0-9_$#]*)*|\"[^\"]+\"(\\.\"[^\"]+\")*");
	/**
	 * Only retryInterval (in seconds) and maxRetries are used. Parts that do not match are
	 * ignored.
	 */
	private static final Pattern RETRY = Pattern.compile("(?i)\\s*(timeOut|retryInterval|maxRetries)\\s*=\\s*(\\d+)\\s*");

	/**
	 * Property names match without regard to case.
	 */
	private final Map<String, Object> props = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final boolean pooled;
	private final ConcurrentLinkedDeque<Connection> pool = new ConcurrentLinkedDeque<Connection>();

	private String url;
	private String user;
	private String password;
	private String table;
	private List<String> columns = new ArrayList<String>();
	private String keyColumn;
	private int fetchSize = 100;
	private int retryIntervalSeconds = 0;
	private int maxRetries = 0;
	private volatile boolean closed;

	/**
	 * @param pooled whether connections are kept open for the next query; otherwise each query
	 *               opens one and closes it when done
	 */
	public JDBCQueryExecutor(Map<String, Object> readerProps, Map<String, Object> queryProps, boolean pooled) {
		if (queryProps != null) {
			props.putAll(queryProps);
		}
		if (readerProps != null) {
			// Put last, so a reader property wins over a query property of the same name.
			props.putAll(readerProps);
		}
		this.pooled = pooled;
	}

	private String prop(String name) {
		Object v = props.get(name);
		if (v instanceof Password) {
			// Password values come back in plain form and untrimmed. All other values are trimmed.
			return ((Password) v).getPlain();
		}
		return v == null ? null : String.valueOf(v).trim();
	}

	private static String identifier(String what, String name) {
		if (name == null || !IDENTIFIER.matcher(name).matches()) {
			throw new IllegalArgumentException("Invalid " + what + ": '" + name + "'");
		}
		return name;
	}

	/**
	 * Reads the properties and opens a first connection, so that a wrong database, user or table
	 * shows at once.
	 */
	public void init() throws SQLException {
		url = prop("ConnectionURL");
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("ConnectionURL is not set");
		}
		user = prop("Username");
		password = prop("Password");
		table = identifier("Table", prop("Table"));
		columns.clear();
		String cols = prop("Columns");
		// Empty or "*" leaves the column list empty, and the query then selects all columns.
		if (cols != null && !cols.isEmpty() && !"*".equals(cols)) {
			for (String c : cols.split(",")) {
				columns.add(identifier("column", c.trim()));
			}
		}
		String key = prop("KeyToMap");
		keyColumn = key == null || key.isEmpty() ? null : identifier("KeyToMap column", key);
		String fs = prop("FetchSize");
		if (fs != null && !fs.isEmpty()) {
			// A FetchSize that is not a number fails here with NumberFormatException.
			fetchSize = Integer.parseInt(fs);
		}
		String retry = prop("connectionRetryPolicy");
		if (retry != null) {
			for (String part : retry.split(",")) {
				Matcher m = RETRY.matcher(part);
				if (m.matches()) {
					int n = Integer.parseInt(m.group(2));
					if ("retryInterval".equalsIgnoreCase(m.group(1))) {
						retryIntervalSeconds = n;
					} else if ("maxRetries".equalsIgnoreCase(m.group(1))) {
						maxRetries = n;
					}
				}
			}
		}
		// Cleared so that init works again after closeConnectionPool.
		closed = false;
		Connection c = borrow();
		// The WHERE 1 = 0 probe returns no rows but still fails when the table or a column is
		// missing.
		try (PreparedStatement ps = c.prepareStatement(select() + " WHERE 1 = 0")) {
			ps.executeQuery().close();
		} catch (SQLException e) {
			discard(c);
			throw e;
		}
		giveBack(c);
	}

	private Connection connect() throws SQLException {
		SQLException last = null;
		// maxRetries + 1 attempts in all. Example: maxRetries 3 and retryInterval 5 give 4
		// attempts with 15 seconds of waiting.
		for (int attempt = 0; attempt <= maxRetries; attempt++) {
			if (attempt > 0) {
				// Here last is set, because the attempt before this one failed.
				logger.warn("Connecting to " + url + " failed (" + last.getMessage() + "), retry " + attempt + " of " + maxRetries);
				try {
					Thread.sleep(retryIntervalSeconds * 1000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// Restores the interrupt flag and stops retrying with the latest connect
					// failure.
					throw last;
				}
			}
			try {
				return DriverManager.getConnection(url, user, password);
			} catch (SQLException e) {
				last = e;
			}
		}
		throw last;
	}

	private Connection borrow() throws SQLException {
		if (closed) {
			throw new SQLException("The connections to " + url + " are closed");
		}
		Connection c;
		// giveBack adds at the front, so the most recently used connection comes first.
		// Connections found closed are dropped.
		while ((c = pool.pollFirst()) != null) {
			if (!c.isClosed()) {
				return c;
			}
		}
		return connect();
	}

	private void giveBack(Connection c) {
		// Unpooled executors, and any executor after closeConnectionPool, close the connection
		// instead of keeping it.
		if (pooled && !closed) {
			pool.addFirst(c);
		} else {
			discard(c);
		}
	}

	private static void discard(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			logger.debug("Closing a connection failed: " + e.getMessage());
		}
	}

	private String select() {
		return "SELECT " + (columns.isEmpty() ? "*" : String.join(", ", columns)) + " FROM " + table;
	}

	/**
	 * The column keys are compared with: the named column of the table when keyField names one,
	 * otherwise KeyToMap.
	 */
	private String keyColumn(String keyField) {
		if (keyField != null) {
			for (String c : columns) {
				// The match ignores case and returns the spelling from Columns. A keyField not
				// among the listed columns falls back to KeyToMap.
				if (c.equalsIgnoreCase(keyField)) {
					return c;
				}
			}
			if (columns.isEmpty()) {
				// With no column list the field name itself is used, once it passes the identifier
				// check.
				return identifier("key column", keyField);
			}
		}
		if (keyColumn == null) {
			throw new IllegalArgumentException("KeyToMap is not set for table " + table);
		}
		return keyColumn;
	}

	/**
	 * Runs the query and returns its open resources: "results" (the ResultSet), "statement" and
	 * "connection", to be given to close. With no key and no keys it reads the whole table.
	 */
	public Map<String, Object> executeAndGetResources(String keyField, RecordKey key, List<RecordKey> keys) throws SQLException {
		StringBuilder sql = new StringBuilder(select());
		List<Object> params = new ArrayList<Object>();
		// A single key takes precedence over the key list.
		if (key != null) {
			sql.append(" WHERE ").append(keyColumn(keyField)).append(" = ?");
			params.add(key.singleField);
		} else if (keys != null) {
			// Three keys give "IN (?, ?, ?)". getDataByKeyList never passes an empty list.
			sql.append(" WHERE ").append(keyColumn(keyField)).append(" IN (");
			for (int i = 0; i < keys.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
				params.add(keys.get(i).singleField);
			}
			sql.append(')');
		}
		Connection c = borrow();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(sql.toString());
			ps.setFetchSize(fetchSize);
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			ResultSet rs = ps.executeQuery();
			Map<String, Object> resources = new HashMap<String, Object>();
			resources.put("results", rs);
			resources.put("statement", ps);
			resources.put("connection", c);
			// On success the connection stays out of the pool until close is called with this map.
			return resources;
		} catch (SQLException | RuntimeException e) {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.debug("Closing a statement failed: " + e2.getMessage());
				}
			}
			// On failure the connection is kept only when it still answers within one second.
			if (c.isValid(1)) {
				giveBack(c);
			} else {
				discard(c);
			}
			throw e;
		}
	}

	/**
	 * Closes the result set and statement of executeAndGetResources and gives the connection back.
	 */
	public void close(Map<String, Object> resources) {
		if (resources == null) {
			return;
		}
		try {
			if (resources.get("results") != null) {
				((ResultSet) resources.get("results")).close();
			}
			if (resources.get("statement") != null) {
				((PreparedStatement) resources.get("statement")).close();
			}
		} catch (SQLException e) {
			logger.debug("Closing query resources failed: " + e.getMessage());
		}
		// Removed so that a second close with the same map cannot give the connection back twice.
		Connection c = (Connection) resources.remove("connection");
		if (c != null) {
			giveBack(c);
		}
	}

	private static Object[] row(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		// The row is as wide as the query's columns. JDBC columns are numbered from 1.
		Object[] row = new Object[md.getColumnCount()];
		for (int i = 0; i < row.length; i++) {
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}

	private List<Object[]> readAll(Map<String, Object> resources) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			ResultSet rs = (ResultSet) resources.get("results");
			while (rs.next()) {
				rows.add(row(rs));
			}
		} finally {
			// Runs even when reading fails, so the connection always goes back.
			close(resources);
		}
		return rows;
	}

	/**
	 * The rows whose key column equals the key.
	 */
	public List<Object[]> getDataByKey(RecordKey key, String keyField) throws SQLException {
		return readAll(executeAndGetResources(keyField, key, null));
	}

	/**
	 * The rows whose key column is one of the keys; one query per list.
	 */
	public List<Object[]> getDataByKeyList(String keyField, List<List<RecordKey>> keyLists) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (List<RecordKey> keys : keyLists) {
			if (!keys.isEmpty()) {
				rows.addAll(readAll(executeAndGetResources(keyField, null, keys)));
			}
		}
		return rows;
	}

	/**
	 * The current row of the result set as an event: its values, in column order, are the first
	 * element of the payload; the metadata names the table and the operation when given.
	 */
	public WAEvent getCurrentEvent(String operationName, ResultSet rs) throws SQLException {
		WAEvent event = new WAEvent();
		event.data = row(rs);
		event.metadata = new HashMap<String, Object>();
		event.metadata.put("TableName", table);
		if (operationName != null) {
			event.metadata.put("OperationName", operationName);
		}
		return event;
	}

	/**
	 * Closes the kept connections; later queries fail.
	 */
	public void closeConnectionPool() {
		// Connections borrowed at this point are closed, not pooled, when they are given back.
		closed = true;
		Connection c;
		while ((c = pool.pollFirst()) != null) {
			discard(c);
		}
	}
}
