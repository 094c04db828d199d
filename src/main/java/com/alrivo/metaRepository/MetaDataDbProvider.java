package com.alrivo.metaRepository;

import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.vault.VaultContents;

/**
 * JDBC details of one kind of metadata repository database, and the reading of the integer
 * columns its driver returns.
 */
public abstract class MetaDataDbProvider {

	public abstract String getJDBCURL(String metaDataRepositoryLocation, String metaDataRepositoryName,
			String metaDataRepositoryUname, String metaDataRepositoryPass);

	public abstract String getJDBCDriver();

	/**
	 * The column value as an Integer, or null when it is null or not a number.
	 */
	public Object getIntegerValueFromData(Object dataValue) {
		// Any Number is cut with intValue(), so a long loses its high bits and a decimal its
		// fraction, e.g. 3.9 gives 3.
		if (dataValue instanceof Number) {
			return ((Number) dataValue).intValue();
		}
		if (dataValue instanceof String) {
			try {
				// Spaces around the text are dropped first, so " 7 " reads as 7; text that is not
				// an integer gives null.
				return Integer.valueOf(((String) dataValue).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Null, non-numeric or unmatched values give UNKNOWN, never null.
	 */
	public Object getIntegerValueFromDataForVaultType(Object dataValue) {
		Integer value = (Integer) getIntegerValueFromData(dataValue);
		if (value != null) {
			for (MetaInfo.Vault.VaultImplementationType type : MetaInfo.Vault.VaultImplementationType.values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
		}
		return MetaInfo.Vault.VaultImplementationType.UNKNOWN;
	}

	public Object getIntegerValueFromDataForVaultValueType(Object dataValue) {
		return VaultContents.VaultValueType.forObject(getIntegerValueFromData(dataValue));
	}
}
