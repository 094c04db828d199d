/*
 * EclipseLink converter that writes EnumTypes.AppType as its toChar() character and reads it back
 * from a character or string column, with Unknown as the fallback.
 */
package com.alrivo.metering.persistence.converter;

import com.alrivo.metering.common.EnumTypes;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class AppTypeEnumConverter implements Converter {

    private static final long serialVersionUID = 8544891604711507929L;

    /**
     * Null or a value of any other type is stored as Unknown's character.
     */
    public Object convertObjectValueToDataValue(Object objectValue, Session session) 
    {
        if (objectValue instanceof EnumTypes.AppType) {
            EnumTypes.AppType appType = (EnumTypes.AppType) objectValue;
            return appType.toChar();
        }
        return EnumTypes.AppType.Unknown.toChar();
    }
    
    /**
     * A Character is decoded by fromChar and a String by fromStr; anything else, including null,
     * yields Unknown.
     */
    public Object convertDataValueToObjectValue(Object dataValue, Session session)
    {
        EnumTypes.AppType retVal = EnumTypes.AppType.Unknown;
        if (dataValue instanceof Character) {
            Character dbValue = (Character)dataValue;
            retVal = EnumTypes.AppType.fromChar(dbValue);
        }
        else if (dataValue instanceof String) {
            String dbValue = (String)dataValue;
            retVal = EnumTypes.AppType.fromStr(dbValue);
        }
        return retVal;
    }

    /**
     * False marks the converted value as immutable, so EclipseLink does not clone it when tracking
     * changes.
     */
    public boolean isMutable()
    {
        return false;
    }

    /**
     * Needs no setup from the mapping.
     */
    public void initialize(DatabaseMapping mapping, Session session)
    {
    }
}
