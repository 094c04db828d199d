/*
 * Carries a type name, a list of fields, or both. toString uses the name if it is set, else the
 * field list, and prints "null" when both are null.
 */
package com.alrivo.runtime.compiler;

import java.io.Serializable;
import java.util.List;

public class TypeDefOrName implements Serializable {

	private static final long serialVersionUID = 2920163394757735613L;

	public final String typeName;
	public final List<TypeField> typeDef;

	public TypeDefOrName(String typeName, List<TypeField> typeDef) {
		this.typeName = typeName;
		this.typeDef = typeDef;
	}

	@Override
	public String toString() {
		return typeName != null ? typeName : String.valueOf(typeDef);
	}
}
