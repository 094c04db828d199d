/*
 * Checked exception that pairs a causing exception with an ExceptionPayload describing the
 * failure, readable through getExceptionPayload.
 */
package com.alrivo.exception;

public class TableFailureException extends Exception {
    protected ExceptionPayload exceptionPayload;
    public TableFailureException(ExceptionPayload exceptionPayload, Exception exception) {
        super(exception);
        this.exceptionPayload = exceptionPayload;
    }

    public TableFailureException(String tableName, Exception exception) {
        super(exception);
        // Only relatedEntity is set here, so the code and message stay empty strings and
        // actionType stays null.
        this.exceptionPayload = new ExceptionPayloadBuilder().with(exceptionPayloadBuilder -> {
            exceptionPayloadBuilder.relatedEntity=tableName;
        }).createExceptionPayload();
    }

    public ExceptionPayload getExceptionPayload() {
        return exceptionPayload;
    }
}
