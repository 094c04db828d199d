/*
 * Subclass of Warning that only passes a message to its parent and adds no state or behaviour.
 */
package com.alrivo.exception;

public class ActionNotFoundWarning extends Warning {
    public ActionNotFoundWarning(String message) {
        super(message);
    }
}
