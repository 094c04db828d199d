/*
 * An EclipseLink converter that writes a map-valued attribute to a string column as JSON and reads
 * it back into a typed map. Both directions use the shared ObjectMapper. Reading needs
 * getTypeReference() so that Jackson builds MetaInfo.PropertyDef values instead of plain maps.
 */
package com.alrivo.metaRepository;

import java.io.IOException;
import java.util.Map;

import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.runtime.meta.MetaInfo;
import com.fasterxml.jackson.core.type.TypeReference;

import org.eclipse.persistence.exceptions.ConversionException;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.mappings.foundation.AbstractDirectMapping;
import org.eclipse.persistence.sessions.Session;

/**
 * Stores a map of property definitions, keyed by property name, as JSON text.
 * Subclasses name another value type through getTypeReference().
 */
public class PropertyDefConverter implements Converter {
	private static final long serialVersionUID = 3102794385312269160L;

	/**
	 * Package-private so that subclasses in this package can override it; the anonymous subclass
	 * captures the generic map type at runtime.
	 */
	TypeReference<?> getTypeReference() {
		return new TypeReference<Map<String, MetaInfo.PropertyDef>>() {};
	}

	@Override
	public Object convertObjectValueToDataValue(Object objectValue, Session session) {
		if (objectValue == null) {
			return null;
		}
		try {
			return ObjectMapperFactory.getInstance().writeValueAsString(objectValue);
		} catch (IOException e) {
			throw ConversionException.couldNotBeConverted(objectValue, String.class, e);
		}
	}

	@Override
	public Object convertDataValueToObjectValue(Object dataValue, Session session) {
		if (dataValue == null) {
			return null;
		}
		String json = dataValue.toString();
		// An empty column reads as null, like a null one.
		if (json.isEmpty()) {
			return null;
		}
		try {
			return ObjectMapperFactory.getInstance().readValue(json, getTypeReference());
		} catch (IOException e) {
			throw ConversionException.couldNotBeConverted(dataValue, Map.class, e);
		}
	}

	@Override
	public boolean isMutable() {
		// False tells EclipseLink that the converted value is not changed in place.
		return false;
	}

	@Override
	public void initialize(DatabaseMapping mapping, Session session) {
		// Declares the column a String field, so the JSON text is bound as a string.
		if (mapping.isAbstractDirectMapping()) {
			((AbstractDirectMapping) mapping).setFieldClassification(String.class);
		}
	}
}
