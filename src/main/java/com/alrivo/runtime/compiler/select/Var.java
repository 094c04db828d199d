package com.alrivo.runtime.compiler.select;

/**
 * A field of a generated class that holds the value of one expression.
 */
public class Var {

	private final String name;
	private final Class<?> type;

	public Var(String name, Class<?> type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Class<?> getType() {
		return type;
	}

	/**
	 * Only the name is returned, so a Var can be appended straight into generated code.
	 */
	@Override
	public String toString() {
		return name;
	}
}
