/*
 * Object properties retagged as METAOBJECT; this replaces the OBJECT type the parent constructor
 * sets.
 */
package com.alrivo.metaRepository.actions;

public class MetaObjectProperties extends ObjectProperties {

    protected MetaObjectProperties() {
        super();
        setActionableFieldType(ActionableFieldType.METAOBJECT);
    }
}
