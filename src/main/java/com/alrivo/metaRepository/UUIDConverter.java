/*
 * Maps a UUID field to a string column for EclipseLink. Writing stores toString, reading builds a
 * UUID from the column text, and null passes through unchanged both ways.
 */
package com.alrivo.metaRepository;

import com.alrivo.uuid.UUID;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.foundation.AbstractDirectMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

/**
 * EclipseLink converter storing a com.alrivo.uuid.UUID as its 36-character string.
 */
public class UUIDConverter implements Converter {
	private static final long serialVersionUID = -1797305958713421541L;

	@Override
	public Object convertObjectValueToDataValue(Object objectValue, Session session) {
		if (objectValue == null) {
			return null;
		}
		return objectValue.toString();
	}

	@Override
	public Object convertDataValueToObjectValue(Object dataValue, Session session) {
		if (dataValue == null) {
			return null;
		}
		return new UUID(dataValue.toString());
	}

	@Override
	public boolean isMutable() {
		// Reporting the value as immutable lets EclipseLink skip cloning it for change tracking,
		// so a changed UUID must be assigned as a new value.
		return false;
	}

	@Override
	public void initialize(DatabaseMapping mapping, Session session) {
		// For direct mappings this declares the database field as String, matching what
		// convertObjectValueToDataValue returns.
		if (mapping.isAbstractDirectMapping()) {
			((AbstractDirectMapping) mapping).setFieldClassification(String.class);
		}
	}
}
