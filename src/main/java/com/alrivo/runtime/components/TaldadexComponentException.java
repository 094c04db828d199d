/*
 * Exception that carries a message, an underlying throwable and the full name and type of the
 * failing component, each kept in its own field and read back through the getters below.
 */
package com.alrivo.runtime.components;

public class TaldadexComponentException extends Exception {

    private final String message;
    private final Throwable exception;
    private final String componentName;
    private final EntityType componentType;

    @Deprecated
    public TaldadexComponentException(String msg, Exception metaException, String metaFullName, EntityType metaType) {
        this.message = msg;
        this.exception = metaException;
        this.componentName = metaFullName;
        this.componentType = metaType;
    }

    @Deprecated
    public TaldadexComponentException(String msg, Throwable metaException, String metaFullName, EntityType metaType) {
        this.message = msg;
        this.exception = metaException;
        this.componentName = metaFullName;
        this.componentType = metaType;
    }

    /**
     * The constructors pass nothing to the superclass, so this override is what makes getMessage
     * return the message given at construction.
     */
    @Override
    public String getMessage() {
        return this.message;
    }

    public Throwable getException() {
        return this.exception;
    }

    public String getComponentName() {
        return this.componentName;
    }

    public EntityType getComponentType() {
        return this.componentType;
    }
}
