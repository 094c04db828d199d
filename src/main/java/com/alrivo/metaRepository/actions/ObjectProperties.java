/*
 * Property set whose actionable field type is fixed to OBJECT at construction.
 */
package com.alrivo.metaRepository.actions;

public class ObjectProperties extends ActionableProperties {

    protected ObjectProperties(){
        super();
        setActionableFieldType(ActionableProperties.ActionableFieldType.OBJECT);
    }
}
