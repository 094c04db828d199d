/*
 * Maps a Long of epoch milliseconds to a SQL Timestamp for storage and back, with zero meaning no
 * value: zero or non-Long input is stored as null, and null or non-Timestamp data reads back as 0.
 */
package com.alrivo.metaRepository;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class TimestampEpochConverter implements Converter {
	private static final long serialVersionUID = -7322531046199643640L;

	private static final Logger logger = LogManager.getLogger(TimestampEpochConverter.class);

	@Override
	public Object convertObjectValueToDataValue(Object objectValue, Session session) {
		Timestamp timestamp = null;
		
		if (objectValue instanceof Long) {
			Long ts = (Long)objectValue;
			// Zero means unset, so it is stored as a null column rather than as the epoch instant.
			if (ts != 0) {
				timestamp = new Timestamp(ts);
			}
		}
		return timestamp;
	}

	@Override
	public Object convertDataValueToObjectValue(Object dataValue, Session session) {
		Long ts = Long.valueOf(0);
		if (dataValue instanceof Timestamp) {
			// getTime gives milliseconds since the epoch, so a Timestamp one second past the epoch
			// gives 1000.
			ts = ((Timestamp)dataValue).getTime();
		}
		return ts;
	}

	public boolean isMutable() {
		return false;
	}

	@Override
	public void initialize(DatabaseMapping mapping, Session session) {
	}

}
