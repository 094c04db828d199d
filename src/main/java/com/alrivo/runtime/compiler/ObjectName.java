/*
 * Holds a name with an optional namespace as a serializable value. It can be built only through
 * makeObjectName, and equality and hashing use both parts.
 */
package com.alrivo.runtime.compiler;

import java.io.Serializable;
import java.util.Objects;

public class ObjectName implements Serializable {

	private static final long serialVersionUID = -3318405541219760032L;

	private final String namespace;
	private final String name;

	private ObjectName(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public static ObjectName makeObjectName(String namespace, String name) {
		return new ObjectName(namespace, name);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ObjectName))
			return false;
		ObjectName other = (ObjectName) o;
		// Objects.equals lets either part be null, so two names with null namespaces match when
		// their names match.
		return Objects.equals(namespace, other.namespace) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, name);
	}

	@Override
	public String toString() {
		// With namespace "a" and name "b" this prints "a.b"; with a null namespace it prints just
		// "b".
		return namespace == null ? name : namespace + "." + name;
	}
}
