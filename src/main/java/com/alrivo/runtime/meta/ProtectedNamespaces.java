/*
 * Lists the protected namespace names; getEnum matches text against them ignoring case, and
 * returns null for null or unmatched input.
 */
package com.alrivo.runtime.meta;

public enum ProtectedNamespaces {
    Global, Admin, SaaSAdmin, System$AppManager;

    public static ProtectedNamespaces getEnum(String value) {

        for (ProtectedNamespaces v : values())
            if (v.name().equalsIgnoreCase(value))
                return v;

        return null;
    }
}
