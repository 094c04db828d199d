/*
 * EclipseLink converter that stores EnumTypes.AdapterTier as the value from toVal() and reads it
 * back from a numeric or string column, using NonTiered as the fallback in both directions.
 */
package com.alrivo.metering.persistence.converter;

import com.alrivo.metering.common.EnumTypes;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class AdapterTierEnumConverter implements Converter {

    private static final long serialVersionUID = -538861579983015338L;

    /**
     * Anything that is not an AdapterTier, including null, is written as NonTiered's value.
     */
    public Object convertObjectValueToDataValue(Object objectValue, Session session) 
    {
        if (objectValue instanceof EnumTypes.AdapterTier) {
            EnumTypes.AdapterTier adapterTier = (EnumTypes.AdapterTier) objectValue;
            return adapterTier.toVal();
        }
        return EnumTypes.AdapterTier.NonTiered.toVal();
    }
    
    /**
     * A Number goes through fromVal and a String through fromStr; null or any other type gives
     * NonTiered.
     */
    public Object convertDataValueToObjectValue(Object dataValue, Session session)
    {
        EnumTypes.AdapterTier retVal = EnumTypes.AdapterTier.NonTiered;
        if (dataValue instanceof Number) {
            Number dbValue = (Number)dataValue;
            retVal = EnumTypes.AdapterTier.fromVal(dbValue);
        }
        else if (dataValue instanceof String) {
            String dbValue = (String)dataValue;
            retVal = EnumTypes.AdapterTier.fromStr(dbValue);
        }
        return retVal;
    }

    /**
     * Returning false tells EclipseLink that the converted value cannot change in place, so it
     * need not be cloned for change tracking.
     */
    public boolean isMutable()
    {
        return false;
    }
    /**
     * No per-mapping setup is needed.
     */
    public void initialize(DatabaseMapping mapping, Session session)
    {
    }
}
