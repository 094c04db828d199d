package com.taldadex.metrics.exception;

/**
 * Exception type used to throw when a duplicate subscriber is added
 */
public class DuplicateObserverException extends Exception {

	/**
	 * Fixed serial version, so serialized instances remain compatible while the class is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	public DuplicateObserverException(String msg){
		super(msg);
	}
}
