/*
 * Field reference read directly as obj.fld, backed by a reflected Field; a null Field stands for
 * an array's length.
 */
package com.alrivo.runtime.compiler.exprs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * FieldRef that is accessed directly (obj.fld) 

 */
public class ObjFieldRef extends FieldRef {
    /**
     * When null, getType gives int, isStatic gives false and the generated access ends in .length.
     */
    private final Field fieldRef;

    public ObjFieldRef(ValueExpr object, String fieldName, Field fieldRef) {
        super(object, fieldName);
        this.fieldRef = fieldRef;
    }
    
    @Override
	public boolean equals( Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ObjFieldRef)) {
            return false;
        }
        final ObjFieldRef other = (ObjFieldRef) o;
        // A null fieldRef on this side accepts any other fieldRef, so the check is not symmetric;
        // otherwise the Field objects must be equal.
        return super.equals(other)
            && (fieldRef == null ? true : fieldRef.equals(other.fieldRef))
            ;
    }

	@Override
	public int hashCode() {
        // A null fieldRef hashes the text length in place of a field.
        return new HashCodeBuilder()
    		.append(super.hashCode())
    		.append(fieldRef == null ? "length" : fieldRef.toString())
    		.toHashCode();
	}

    @Override
    public Class<?> getType() {
        return fieldRef == null ? Integer.TYPE : fieldRef.getType();
    }

    @Override
    public boolean isStatic() {
        return fieldRef == null ? false : Modifier.isStatic(fieldRef.getModifiers());
    }

    @Override
    public String genFieldAccess(String obj) {
        // For example, obj "a" with a null fieldRef gives "a.length", and with a Field named x
        // gives "a.x".
        return obj + "." + (fieldRef == null ? "length" : fieldRef.getName());
    }
}
