package com.alrivo.wactionstore.constants;

/**
 * Query and storage features that a store may or may not support. A query that needs a capability
 * its store lacks fails with a CapabilityException.
 */
public enum Capability {

	// Statements
	SELECT,
	INSERT,
	DELETE,

	// General Features
	PROJECTIONS,
	LIMIT,

	FROM,
	FROM_MULTIPLE,

	// WHERE
	WHERE,
	ORDER_BY,

	//GROUP_BY
	GROUP_BY,
	/**
	 * Separate from GROUP_BY, because grouping rows whose key is null is supported on its own.
	 */
	GROUP_BY_NULL_VALUES,

	// HAVING
    HAVING,
	LIKE,
	REGEX,
	// Range queries
	BETWEEN,
	// Membership lookup
	IN_SET,

	// Strings
	TO_LOWER,
	TO_UPPER,
	LENGTH,
	ISNULL,

	// Aggregation Operators
	AGGREGATION_MIN,
	AGGREGATION_MAX,
	AGGREGATION_COUNT,
	AGGREGATION_SUM,
	AGGREGATION_AVG,
	AGGREGATION_DISTINCT,
	AGGREGATION_DISTINCT_COUNT,
    AGGREGATION_FIRST,
    AGGREGATION_LAST,

	//ID support types
	DATA_ID,
	DATA_TIMESTAMP,
	DATA_TIME_TO_LIVE,
    DATA_ROUTING,
	DATA_ANY,

	// Restrictions on indexes
	INDEX,
    UNIQUE_INDEX,
	NON_UNIQUE_INDEX,
	CLUSTERED_INDEX,
	PARTITIONING_INDEX,

	// Query Mandatory properties
	QUERY_FILTER_REQUIRED,
	QUERY_PK_FIELDS_REQUIRED,
	QUERY_PK_FIELDS_PARTIAL,
	QUERY_NON_PK_FIELDS,
}
