/*
 * Property set whose actionable field type is fixed to BOOLEAN at construction.
 */
package com.alrivo.metaRepository.actions;

public class BooleanProperties extends ActionableProperties {

    protected BooleanProperties(){
        super();
        setActionableFieldType(ActionableProperties.ActionableFieldType.BOOLEAN);
    }
}
