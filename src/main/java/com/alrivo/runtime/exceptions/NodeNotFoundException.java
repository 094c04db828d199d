package com.alrivo.runtime.exceptions;

/**
 * The node that an event is to be sent to is not in the cluster.
 */
public class NodeNotFoundException extends Exception {

	/**
	 * This exception carries no message, cause or node id.
	 */
	private static final long serialVersionUID = -2620436436941553117L;
}
