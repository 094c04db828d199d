/*
 * Maps an ALERT_TYPE enum to and from its database value for an EclipseLink mapping: it writes the
 * constant name, and reads back a name, an ordinal number or an ordinal string, turning anything
 * it does not recognise into EMAIL.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.meta.MetaInfo.SysAlertRule.ALERT_TYPE;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class AlertTypeEnumConverter implements Converter {

  private static final long serialVersionUID = 2049385000892718051L;

  @Override
  public Object convertDataValueToObjectValue(Object dataValue, Session session) {
    if (dataValue instanceof ALERT_TYPE) {
      return dataValue;
    }
    
    if (dataValue instanceof Number) {
      Number value = (Number) dataValue;
      for (ALERT_TYPE type : ALERT_TYPE.values()) {
        if (value.intValue() == type.ordinal()) {
          return type;
        }
      }
    } else if (dataValue instanceof String) {
      String value = ((String) dataValue).trim();
      for (ALERT_TYPE type : ALERT_TYPE.values()) {
        // Names match case-insensitively after trimming, so " email " reads as EMAIL, and a digit
        // string such as "1" matches the constant whose ordinal is 1.
        if (value.equalsIgnoreCase(type.name()) || value.equals(String.valueOf(type.ordinal()))) {
          return type;
        }
      }
    }
    // Null, unknown names and out-of-range ordinals all fall back to EMAIL instead of failing the
    // read.
    return ALERT_TYPE.EMAIL;
  }

  @Override
  public Object convertObjectValueToDataValue(Object objectValue, Session session) {
    if (objectValue instanceof ALERT_TYPE) {
      return ((ALERT_TYPE) objectValue).name();
    }
    return ALERT_TYPE.EMAIL.name();
  }

  @Override
  public void initialize(DatabaseMapping mapping, Session session) {}

  @Override
  public boolean isMutable() {
    return false;
  }

}
