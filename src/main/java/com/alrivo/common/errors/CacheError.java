package com.alrivo.common.errors;

/**
 * The ways a cache can fail while reading its records, each with the text shown to the user.
 */
public enum CacheError {
	CACHE_QUERY_FAILED("The query of the cache's database failed"),
	INVALID_RECORD_LENGTH("A record has a different number of fields than the cache's type"),
	FIELD_CONVERSION_FAILURE("A field of a record cannot be converted to the type of the cache's field");

	private final String description;

	CacheError(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// This gives, e.g., "INVALID_RECORD_LENGTH: A record has a different number of fields than
		// the cache's type".
		return name() + ": " + description;
	}
}
