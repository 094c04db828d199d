/*
 * A name bound to one value, kept together as a serializable unit and shown as the name, a colon
 * and the value.
 */
package com.alrivo.runtime;

import java.io.Serializable;

public class Property implements Serializable {

	private static final long serialVersionUID = 7215436003841750918L;

	public final String name;
	public final Object value;

	public Property(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name + ":" + value;
	}
}
