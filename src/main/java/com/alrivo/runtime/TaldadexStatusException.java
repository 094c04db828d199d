package com.alrivo.runtime;

/**
 * The message is kept in its own field and also passed to the superclass, so getMessage returns
 * it.
 */
public class TaldadexStatusException extends RuntimeException {
    private final String message;

    public TaldadexStatusException(String s) {
        super(s);
        message = s;
    }

}
