/*
 * Unchecked exception that only carries a message, so callers need not declare it.
 */
package com.alrivo.exception;

public class ESTypeCannotCastException extends RuntimeException {
    public ESTypeCannotCastException(String message) {
        super(message);
    }
}
