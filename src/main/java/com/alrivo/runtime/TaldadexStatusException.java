package com.alrivo.runtime;

/**
 * The message is kept in its own field and not passed to the superclass, so getMessage returns
 * null.
 */
public class TaldadexStatusException extends RuntimeException {
    private final String message;

    public TaldadexStatusException(String s) {
        message = s;
    }

}
