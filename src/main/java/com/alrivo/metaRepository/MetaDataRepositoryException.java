/*
 * Checked exception thrown by metadata repository operations, carrying a message and, where there
 * is one, the lower-level failure behind it.
 */
package com.alrivo.metaRepository;

public class MetaDataRepositoryException extends Exception {

	private static final long serialVersionUID = -2305813612064410257L;

	public MetaDataRepositoryException(String message) {
		super(message);
	}

	public MetaDataRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
