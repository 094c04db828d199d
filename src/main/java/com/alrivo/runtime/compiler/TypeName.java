/*
 * Names a type together with a count of array dimensions. Equality and hashing use both, so int
 * and int[] are different values.
 */
package com.alrivo.runtime.compiler;

import java.io.Serializable;
import java.util.Objects;

public class TypeName implements Serializable {

	private static final long serialVersionUID = 6152874520950431723L;

	public final String name;
	public final int array_dimensions;

	public TypeName(String name, int array_dimensions) {
		this.name = name;
		this.array_dimensions = array_dimensions;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof TypeName))
			return false;
		TypeName other = (TypeName) o;
		return array_dimensions == other.array_dimensions && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, array_dimensions);
	}

	@Override
	public String toString() {
		// A null name makes this constructor throw NullPointerException. Each dimension appends
		// one pair of brackets, so ("int", 2) prints "int[][]", and zero or a negative count adds
		// none.
		StringBuilder sb = new StringBuilder(name);
		for (int i = 0; i < array_dimensions; i++)
			sb.append("[]");
		return sb.toString();
	}
}
