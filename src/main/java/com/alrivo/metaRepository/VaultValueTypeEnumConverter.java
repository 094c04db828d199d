/*
 * Converts vault value types for EclipseLink: an enum value is written as its getValue result, and
 * anything else, null included, is written as UNKNOWN's value. Reading back is delegated to the
 * MetaDataDbProvider that Server returns.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.Server;
import com.alrivo.runtime.vault.VaultContents;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class VaultValueTypeEnumConverter implements Converter {

    private static final Logger logger = LogManager.getLogger(VaultValueTypeEnumConverter.class);

    @Override
    public Object convertObjectValueToDataValue(Object objectValue, Session session) {
        if(objectValue instanceof VaultContents.VaultValueType){
            return ((VaultContents.VaultValueType)objectValue).getValue();
        }
        return VaultContents.VaultValueType.UNKNOWN.getValue();
    }

    @Override
    public Object convertDataValueToObjectValue(Object dataValue, Session session) {
        MetaDataDbProvider metaDataDbProvider = Server.getMetaDataDBProviderDetails();
        return metaDataDbProvider.getIntegerValueFromDataForVaultValueType(dataValue);
    }

    /**
     * Marks converted values as immutable, so EclipseLink skips copying them for change tracking.
     */
    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public void initialize(DatabaseMapping dm, Session sn) {

    }

}
