/*
 * Property set typed as TEXT at construction, with a public constructor.
 */
package com.alrivo.metaRepository.actions;

public class TextProperties extends ActionableProperties {

    public TextProperties(){
        super();
        setActionableFieldType(ActionableProperties.ActionableFieldType.TEXT);
    }
}
