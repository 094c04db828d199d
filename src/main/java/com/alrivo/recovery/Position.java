package com.alrivo.recovery;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

/**
 * The position of a component as a whole: the stemmas of all its distributions.
 */
public class Position implements Serializable {
    private static final long serialVersionUID = 8542211716549207416L;

    private HashSet<ImmutableStemma> stemmas;

    @SuppressWarnings("unused")
    private Position() {
    }

    public Position(Collection<ImmutableStemma> stemmas) {
        // Copies the given stemmas. Stemmas that are equal under ImmutableStemma.equals collapse
        // into one.
        this.stemmas = new HashSet<>(stemmas);
    }

    @Override
    public String toString() {
        return stemmas.toString();
    }
}
