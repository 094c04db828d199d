/*
 * A checked exception with a message and optional cause, declared by KafkaUtilsIntf.getDiskUsage.
 */
package com.alrivo.kafka;

public class KafkaException extends Exception {

	private static final long serialVersionUID = 1L;

	public KafkaException(String message) {
		super(message);
	}

	public KafkaException(String message, Throwable cause) {
		super(message, cause);
	}
}
