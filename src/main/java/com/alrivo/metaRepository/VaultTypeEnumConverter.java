/*
 * Used by EclipseLink for vault implementation type columns. Writing uses the enum's own getValue.
 * Reading is handed to the MetaDataDbProvider that Server returns, so decoding follows whichever
 * provider is configured.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

/**
 * Maps VaultImplementationType to and from its integer column value for EclipseLink. Any
 * value that is not of the enum type is stored as UNKNOWN's value.
 */
public class VaultTypeEnumConverter implements Converter {

    private static final Logger logger = LogManager.getLogger(VaultTypeEnumConverter.class);

    @Override
    public Object convertObjectValueToDataValue(Object objectValue,Session session) {
        if(objectValue instanceof MetaInfo.Vault.VaultImplementationType){
            return ((MetaInfo.Vault.VaultImplementationType)objectValue).getValue();
        }
        // Null and any non-enum value both end up here.
        return MetaInfo.Vault.VaultImplementationType.UNKNOWN.getValue();
    }

    @Override
    public Object convertDataValueToObjectValue(Object dataValue, Session session) {
        MetaDataDbProvider metaDataDbProvider = Server.getMetaDataDBProviderDetails();
        return metaDataDbProvider.getIntegerValueFromDataForVaultType(dataValue);
    }

    /**
     * False tells EclipseLink the converted value is never changed in place, so it need not copy
     * it to detect changes.
     */
    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public void initialize(DatabaseMapping mapping, Session session) {
    }

}
