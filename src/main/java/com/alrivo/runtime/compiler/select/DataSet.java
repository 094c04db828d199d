package com.alrivo.runtime.compiler.select;

import com.alrivo.uuid.UUID;

/**
 * A named input of a query or processing component: a stream under its alias, numbered in the
 * order the inputs were resolved.
 */
public class DataSet {

	private final int id;
	private final String name;
	private final String fullName;
	private final UUID uuid;
	private final Class<?> javaType;
	private final IteratorInfo iterator;
	private final TraslatedSchemaInfo translated;

	public DataSet(int id, String name, String fullName, UUID uuid, Class<?> javaType,
			IteratorInfo iterator, TraslatedSchemaInfo translated) {
		this.id = id;
		this.name = name;
		this.fullName = fullName;
		this.uuid = uuid;
		this.javaType = javaType;
		this.iterator = iterator;
		this.translated = translated;
	}

	public int getID() {
		return id;
	}

	/** The alias the component uses, or the stream's name. */
	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public UUID getUUID() {
		return uuid;
	}

	/** The class of the data set's events. */
	public Class<?> getJavaType() {
		return javaType;
	}

	/** How this data set iterates a field of another one, or null when it reads a stream. */
	public IteratorInfo isIterator() {
		return iterator;
	}

	/** The schema its events are translated to, or null when they keep their type. */
	public TraslatedSchemaInfo isTranslated() {
		return translated;
	}

	@Override
	public String toString() {
		// The alias is added only when it differs from the full name, ignoring case. Full name
		// Orders with alias o prints "Orders o", and with alias orders it prints "Orders".
		return fullName + (name.equalsIgnoreCase(fullName) ? "" : " " + name);
	}
}
