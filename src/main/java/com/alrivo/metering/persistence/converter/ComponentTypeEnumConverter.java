/*
 * EclipseLink converter that maps EnumTypes.ItemType to and from a single-character column value,
 * falling back to ItemType.Unknown.
 */
package com.alrivo.metering.persistence.converter;

import com.alrivo.metering.common.EnumTypes;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class ComponentTypeEnumConverter implements Converter {

    private static final long serialVersionUID = -6499088786215848628L;

    /**
     * Values that are not an ItemType, null included, are written as Unknown's character.
     */
    public Object convertObjectValueToDataValue(Object objectValue, Session session) 
    {
        if (objectValue instanceof EnumTypes.ItemType) {
            EnumTypes.ItemType componentType = (EnumTypes.ItemType) objectValue;
            return componentType.toChar();
        }
        return EnumTypes.ItemType.Unknown.toChar();
    }
    
    /**
     * Character input is read with fromChar and String input with fromStr; null or other types
     * give Unknown.
     */
    public Object convertDataValueToObjectValue(Object dataValue, Session session)
    {
        EnumTypes.ItemType retVal = EnumTypes.ItemType.Unknown;
        if (dataValue instanceof Character) {
            Character dbValue = (Character)dataValue;
            retVal = EnumTypes.ItemType.fromChar(dbValue);
        }
        else if (dataValue instanceof String) {
            String dbValue = (String)dataValue;
            retVal = EnumTypes.ItemType.fromStr(dbValue);
        }
        return retVal;
    }

    /**
     * False means the value is replaced rather than changed in place, so EclipseLink need not
     * clone it for change tracking.
     */
    public boolean isMutable()
    {
        return false;
    }
    /**
     * Nothing to initialize for the mapping.
     */
    public void initialize(DatabaseMapping mapping, Session session)
    {
    }
}
