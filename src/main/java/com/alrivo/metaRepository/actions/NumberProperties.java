/*
 * Property set whose actionable field type is fixed to NUMBER at construction.
 */
package com.alrivo.metaRepository.actions;

public class NumberProperties extends ActionableProperties {

    protected NumberProperties(){
        super();
        setActionableFieldType(ActionableProperties.ActionableFieldType.NUMBER);
    }
}
