package com.alrivo.metaRepository.actions;

/**
 * Base of the typed property holders; each subclass fixes the kind of field it describes.
 */
public class ActionableProperties {

    public enum ActionableFieldType {
        BOOLEAN, ENUM, METAOBJECT, NUMBER, OBJECT, TEXT
    }

    /**
     * This stays null until setActionableFieldType is called.
     */
    private ActionableFieldType actionableFieldType;

    /**
     * The constructor is protected, so only subclasses make instances.
     */
    protected ActionableProperties() {
    }

    public void setActionableFieldType(ActionableFieldType actionableFieldType) {
        this.actionableFieldType = actionableFieldType;
    }
}
