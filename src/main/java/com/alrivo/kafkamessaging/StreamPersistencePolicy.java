package com.alrivo.kafkamessaging;

import java.io.Serializable;

/**
 * PERSIST clause of a stream: the property set that holds the persistence settings, or none.
 */
public class StreamPersistencePolicy implements Serializable {
	private static final long serialVersionUID = -8402436119532066118L;

	/**
	 * May be null for a stream without a property set. The class is Serializable, so the name
	 * travels with it.
	 */
	private final String fullyQualifiedNameOfPropertyset;

	public StreamPersistencePolicy(String fullyQualifiedNameOfPropertyset) {
		this.fullyQualifiedNameOfPropertyset = fullyQualifiedNameOfPropertyset;
	}

	public String getFullyQualifiedNameOfPropertyset() {
		return fullyQualifiedNameOfPropertyset;
	}
}
