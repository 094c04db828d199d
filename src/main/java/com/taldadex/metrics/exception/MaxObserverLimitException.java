package com.taldadex.metrics.exception;

/**
 * Exception type used to throw when max limit of subscriber is reached
 */public class MaxObserverLimitException extends Exception {
	
	/**
	 * Fixed serial version, so serialized instances remain compatible while the class is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	public MaxObserverLimitException(String msg){
		super(msg);
	}
	
}
