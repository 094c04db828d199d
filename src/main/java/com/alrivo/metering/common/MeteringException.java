/*
 * An unchecked exception for metering failures, built from a message, a cause or both, so callers
 * need not declare it.
 */
package com.alrivo.metering.common;

/**
 * Metering Exception Classes.
 */
public class MeteringException extends RuntimeException {

    public MeteringException(String reason) {
        super(reason);
    }

    public MeteringException(Throwable cause) {
        super(cause);
    }

    public MeteringException(String reason, Throwable cause) {
        super(reason, cause);
    }

}
