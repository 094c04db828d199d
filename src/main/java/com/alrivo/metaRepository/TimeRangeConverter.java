/*
 * Stores a TimeRange as its toString text and parses stored text back with
 * Utility.stringToTimeRange; null, wrongly typed or empty values map to null in both directions.
 */
package com.alrivo.metaRepository;

import com.alrivo.utility.TimeRange;
import com.alrivo.utility.Utility;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class TimeRangeConverter implements Converter {

	private static final long serialVersionUID = -8905678656907092143L;

	@Override
	public Object convertObjectValueToDataValue(Object objectValue, Session session) {
		if (objectValue != null && objectValue instanceof TimeRange) { 
			// Reading the value back works only if Utility.stringToTimeRange accepts the text this
			// toString produces.
			return objectValue.toString(); 
		}
		else {
			return null;
		}
	}

	@Override
	public Object convertDataValueToObjectValue(Object dataValue, Session session) {
		if (dataValue != null && dataValue instanceof String) {
			String dataValueStr = (String)dataValue;
			// An empty stored string reads back as null instead of being parsed.
			if (!dataValueStr.isEmpty()) {
				return Utility.stringToTimeRange(dataValueStr);
			}
		}
		
		return null;
	}

	/**
	 * Converted values are reported as immutable, so they are not cloned for change tracking.
	 */
	public boolean isMutable() {
		return false;
	}

	@Override
	public void initialize(DatabaseMapping mapping, Session session) {
	}

}
