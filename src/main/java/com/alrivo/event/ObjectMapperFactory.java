package com.alrivo.event;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Shared Jackson mappers. The plain instance leaves null fields out of the JSON it writes; the full
 * instance writes every field. Both ignore unknown properties when reading.
 */
public class ObjectMapperFactory {

	private static final ObjectMapper INSTANCE = configure(new ObjectMapper())
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	private static final ObjectMapper FULL_INSTANCE = configure(new ObjectMapper())
			.setSerializationInclusion(JsonInclude.Include.ALWAYS);

	private static ObjectMapper configure(ObjectMapper mapper) {
		// Extra JSON fields are ignored on read, and objects with no properties are written as {}
		// instead of throwing.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		return mapper;
	}

	/**
	 * The mappers are shared by every caller. Reconfiguring one would change how everyone reads
	 * and writes.
	 */
	public static ObjectMapper getInstance() {
		return INSTANCE;
	}

	public static ObjectMapper getFullInstance() {
		return FULL_INSTANCE;
	}
}
