/*
 * Mutable builder for ExceptionPayload: the strings default to empty and actionType to null, a
 * lambda passed to with sets them, and createExceptionPayload copies the current values.
 */
package com.alrivo.exception;

import com.alrivo.runtime.ActionType;

import java.util.function.Consumer;

public class ExceptionPayloadBuilder {
    public String relatedEntity = "";
    public String exceptionCode = "";
    public String exceptionMessage = "";
    public ActionType actionType;

    public ExceptionPayloadBuilder with(Consumer<ExceptionPayloadBuilder> builderFunction) {
        builderFunction.accept(this);
        return this;
    }

    public ExceptionPayload createExceptionPayload() {
        return new ExceptionPayload(relatedEntity, exceptionCode, exceptionMessage, actionType);
    }
}
