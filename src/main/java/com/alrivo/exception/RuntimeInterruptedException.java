/*
 * Wraps a checked failure, including a kryonet RMI TimeoutException, as an unchecked exception
 * with it as the cause.
 */
package com.alrivo.exception;

import com.esotericsoftware.kryonet.rmi.TimeoutException;

public class RuntimeInterruptedException extends RuntimeException{
    public RuntimeInterruptedException(TimeoutException e) {
        super(e);
    }

    public RuntimeInterruptedException(Exception e) {
        super(e);
    }
}
