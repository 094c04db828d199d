/*
 * Describes one field of a type definition: its name, its TypeName and whether it belongs to the
 * key, printed for example as "id int KEY".
 */
package com.alrivo.runtime.compiler;

import java.io.Serializable;

public class TypeField implements Serializable {

	private static final long serialVersionUID = -1863507127391874256L;

	public final String fieldName;
	public final TypeName fieldType;
	public final boolean isPartOfKey;

	public TypeField(String fieldName, TypeName fieldType, boolean isPartOfKey) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.isPartOfKey = isPartOfKey;
	}

	@Override
	public String toString() {
		return fieldName + " " + fieldType + (isPartOfKey ? " KEY" : "");
	}
}
