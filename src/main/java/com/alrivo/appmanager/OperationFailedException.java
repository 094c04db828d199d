/*
 * Checked exception that carries a message together with an ExceptionEvent describing the failure.
 */
package com.alrivo.appmanager;

import com.alrivo.runtime.ExceptionEvent;

/**
 * OperationFailedException thrown in failure scenarios
 */
public class OperationFailedException extends Exception {
    ExceptionEvent exceptionEvent;

    public OperationFailedException(String message, ExceptionEvent event) {
        super(message);
        this.exceptionEvent = event;
    }
}
