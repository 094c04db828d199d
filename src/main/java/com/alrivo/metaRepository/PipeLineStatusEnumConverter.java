/*
 * Converts between the pipeline status enum and its name for EclipseLink mappings, writing the
 * enum's toString value and reading stored text back through valueOf after uppercasing it.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.meta.MetaInfo;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class PipeLineStatusEnumConverter implements Converter {
	private static final long serialVersionUID = 4727664185142924864L;
	/**------------------------------------------------------------------
	 *  Object value would be enum.
	 *  Data value would be its string form.
	------------------------------------------------------------------- */	
	@Override
	public Object convertObjectValueToDataValue(Object objectValue, Session session) {
		//Changing enum to string. 
		
		String enumToString = null;
		
		// Any value that is not a pipeline status, including null, is written as null.
		if(objectValue instanceof MetaInfo.DataPipeline.PIPELINESTATUS){
			enumToString = ((MetaInfo.DataPipeline.PIPELINESTATUS)objectValue).toString();
		}
		return enumToString;
	}

	/**------------------------------------------------------------------
	 *  Data value would be string. 
	 *  Object should be enum.
	------------------------------------------------------------------- */
	@Override
	public Object convertDataValueToObjectValue(Object dataValue, Session session) {
		
		Object objectField = null;

		// Data value will be string. So, convert accordingly

		if (dataValue == null) {
			// Null stays null, so an empty column reads back as no status.
			return dataValue;
		}
		if (dataValue instanceof String) {
			String dataValAsString = (String) dataValue;
			if (!dataValAsString.isEmpty()) {
				// Uppercasing makes the read case-insensitive: for example, a stored "abc" is
				// looked up as "ABC". A name with no matching constant makes valueOf throw
				// IllegalArgumentException, while an empty string gives null.
				objectField = MetaInfo.DataPipeline.PIPELINESTATUS.valueOf(dataValAsString.toUpperCase());
			}
		} else if (dataValue instanceof MetaInfo.DataPipeline.PIPELINESTATUS) {
			// A value that is already the enum is passed through unchanged. Any other type yields
			// null.
			objectField = dataValue;
		}
		return objectField;
	}
	
	@Override
	public void initialize(DatabaseMapping databaseMapping, Session session) {
		return;
	}
	@Override
	public boolean isMutable() {
		// Returning false tells EclipseLink that the enum values are immutable, so it does not
		// copy them for change tracking.
		return false;
	}
	
}
