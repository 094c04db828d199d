/*
 * Property set whose actionable field type is fixed to ENUM at construction.
 */
package com.alrivo.metaRepository.actions;

public class EnumProperties extends ActionableProperties {

    protected EnumProperties(){
        super();
        setActionableFieldType(ActionableProperties.ActionableFieldType.ENUM);
    }
}
