/*
 * EclipseLink converter that persists EnumTypes.ConsumptionUnit as its toChar() character and
 * restores it from a character or string column, with Unknown as the default.
 */
package com.alrivo.metering.persistence.converter;

import com.alrivo.metering.common.EnumTypes;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class ConsumptionUnitEnumConverter implements Converter {

    private static final long serialVersionUID = 5692909418078130193L;

    /**
     * A null or non-ConsumptionUnit value is stored as Unknown's character rather than failing.
     */
    public Object convertObjectValueToDataValue(Object objectValue, Session session)
    {
        if (objectValue instanceof EnumTypes.ConsumptionUnit) {
            EnumTypes.ConsumptionUnit consumptionUnit = (EnumTypes.ConsumptionUnit) objectValue;
            return consumptionUnit.toChar();
        }
        return EnumTypes.ConsumptionUnit.Unknown.toChar();
    }
    
    /**
     * Character values go through fromChar and String values through fromStr; null or any other
     * type leaves Unknown.
     */
    public Object convertDataValueToObjectValue(Object dataValue, Session session)
    {
        EnumTypes.ConsumptionUnit retVal = EnumTypes.ConsumptionUnit.Unknown;
        if (dataValue instanceof Character) {
            Character dbValue = (Character)dataValue;
            retVal = EnumTypes.ConsumptionUnit.fromChar(dbValue);
        }
        else if (dataValue instanceof String) {
            String dbValue = (String)dataValue;
            retVal = EnumTypes.ConsumptionUnit.fromStr(dbValue);
        }
        return retVal;
    }

    /**
     * False tells EclipseLink the value is immutable, so no clone is made for change tracking.
     */
    public boolean isMutable()
    {
        return false;
    }

    /**
     * The converter keeps no per-mapping state.
     */
    public void initialize(DatabaseMapping mapping, Session session)
    {
    }
}
