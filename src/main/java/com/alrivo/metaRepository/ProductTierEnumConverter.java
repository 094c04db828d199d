package com.alrivo.metaRepository;

import com.alrivo.license.LicenseManager;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

/**
 * Maps ProductTier enums to their stored value and back; any non-ProductTier input, including
 * null, is written as the UNKNOWN tier's value.
 */
public class ProductTierEnumConverter implements Converter {

	private static final long serialVersionUID = 3281764219003856054L;

	@Override
	public Object convertObjectValueToDataValue(Object objectValue, Session session) {
		if (objectValue instanceof LicenseManager.ProductTier) {
			return ((LicenseManager.ProductTier) objectValue).getValue();
		}
		else {
			// Use "UNKNOWN" as the default value
			return LicenseManager.ProductTier.UNKNOWN.getValue();
		}
	}

	@Override
	public Object convertDataValueToObjectValue(Object dataValue, Session session) {
		// Convert to the enum object
		return LicenseManager.ProductTier.forObject(dataValue);
	}

	/**
	 * Reported as immutable, so EclipseLink need not clone converted values when tracking
	 * changes.
	 */
	public boolean isMutable() {
		return false;
	}

	@Override
	public void initialize(DatabaseMapping mapping, Session session) {
	}

}
