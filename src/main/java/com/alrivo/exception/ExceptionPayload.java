/*
 * Holds a failure record that cannot change once built: the entity involved, a code, a message and
 * an action type. Values are set once through the protected constructor, which
 * ExceptionPayloadBuilder calls, and are read through getters. toJson and fromJson convert the
 * object to and from JSON with Gson.
 */
package com.alrivo.exception;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.alrivo.runtime.ActionType;

public class ExceptionPayload {
    private final String relatedEntity;
    private final String exceptionCode;
    private final String exceptionMessage;
    private final ActionType actionType;

    protected ExceptionPayload(String relatedEntity, String exceptionCode, String exceptionMessage, ActionType actionType) {
        this.relatedEntity = relatedEntity;
        this.exceptionCode = exceptionCode;
        this.exceptionMessage = exceptionMessage;
        this.actionType = actionType;
    }

    public String getRelatedEntity() {
        return relatedEntity;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public String toJson() {

        // Gson reads the private fields directly, and by default it leaves out null fields such as
        // an unset actionType.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this).toString();
    }

    /**
     * Ignores this instance and returns a new object that Gson fills by reflection; malformed
     * input raises JsonSyntaxException.
     */
    public ExceptionPayload fromJson(String json) throws JsonSyntaxException {
        Gson gson = new Gson();
        ExceptionPayload exceptionPayload = gson.fromJson(json, ExceptionPayload.class);
        return exceptionPayload;
    }

}
