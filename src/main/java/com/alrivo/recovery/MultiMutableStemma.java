package com.alrivo.recovery;

import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.util.Map;

/**
 * Mutable stemmas of several components, keyed by component and distribution id, as
 * {@link Stemma#recursiveLowMergeStemmas(ImmutableStemma, Map)} merges them.
 */
public class MultiMutableStemma implements Serializable {
    private static final long serialVersionUID = 2868021570722431405L;

    private final Map<UUID, Map<String, MutableStemma>> stemmas;

    /**
     * Keeps the given map itself, so later changes to it are seen here.
     */
    public MultiMutableStemma(Map<UUID, Map<String, MutableStemma>> stemmas) {
        this.stemmas = stemmas;
    }
}
