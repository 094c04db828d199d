/*
 * A Properties variant whose getProperty trims surrounding whitespace from found values; direct
 * get calls are unaffected.
 */
package com.alrivo.runtime;

import java.util.Properties;

class PropertiesWithoutWhitespace extends Properties {
    public String getProperty(final String key) {
        if (key != null) {
            final String val = super.getProperty(key);
            if (val != null)
                return val.trim(); // strip spaces
        }
        return super.getProperty(key);
    }
}
