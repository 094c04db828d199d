package com.alrivo.wactionstore.constants;

/**
 * Kinds of named objects. WACTIONSTORE is the only one.
 */
public enum NameType {
    /**
     * A WActionStore, referred to by its store name.
     */
    WACTIONSTORE,
}
