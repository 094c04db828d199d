/*
 * Maps EntityType values to and from their database codes for an EclipseLink mapping. On write,
 * any value that is not an EntityType becomes UNKNOWN's code. On read, strings are parsed to
 * integers and other raw forms are handed to the server's metadata database provider.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class EntityTypeEnumConverter implements Converter {
	private static final long serialVersionUID = 2989187146445709055L;
	private static final Logger logger =LogManager.getLogger(EntityTypeEnumConverter.class);

	@Override
	public Object convertObjectValueToDataValue(Object objectValue,
			Session session) {
		MetaDataDbProvider metaDataDbProvider = Server.getMetaDataDBProviderDetails();
		if (objectValue instanceof EntityType) {
			return ((EntityType) objectValue).getValue();
		} else {
			// Null or any foreign object is stored as UNKNOWN's code rather than failing.
			return EntityType.UNKNOWN.getValue();
		}
	}

	@Override
	public Object convertDataValueToObjectValue(Object dataValue,
			Session session) {
		if(dataValue instanceof String) {
			// A non-numeric string throws NumberFormatException here.
			dataValue=Integer.parseInt((String)dataValue);
		}
		MetaDataDbProvider metaDataDbProvider = Server.getMetaDataDBProviderDetails();
		if (dataValue instanceof Integer) {
			return EntityType.forObject(dataValue);
		} else {
			// Any other raw type is delegated to the provider; a null result yields null instead
			// of an entity type.
			Integer data = (Integer) metaDataDbProvider.getIntegerValueFromData(dataValue);
			if (data == null)
				return null;
			return EntityType.forObject(data);
		}
	}

	/**
	 * False tells EclipseLink the converted values are never changed in place.
	 */
	public boolean isMutable() {
		return false;
	}

	@Override
	public void initialize(DatabaseMapping mapping, Session session) {

	}

}
