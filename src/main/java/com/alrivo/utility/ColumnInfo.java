package com.alrivo.utility;

import java.io.Serializable;

/**
 * One column of a table as its database describes it: the name and type name as the database
 * stores them, whether it takes nulls, and the character length and numeric precision when the
 * type has them (null when unknown or not applicable).
 */
public class ColumnInfo implements Serializable {

	private static final long serialVersionUID = -3316622547216702847L;

	private final String columnName;
	private final String columnType;
	private final Boolean nullable;
	private final Long charLength;
	private final Long numPrecision;

	/**
	 * Boxed types let a value the database does not report stay null instead of turning into 0 or
	 * false.
	 */
	public ColumnInfo(String columnName, String columnType, Boolean nullable, Long charLength, Long numPrecision) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.nullable = nullable;
		this.charLength = charLength;
		this.numPrecision = numPrecision;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnType() {
		return columnType;
	}

	/**
	 * Null when the database does not say, so do not unbox without a check.
	 */
	public Boolean isNullable() {
		return nullable;
	}

	public Long getCharLength() {
		return charLength;
	}

	public Long getNumPrecision() {
		return numPrecision;
	}
}
