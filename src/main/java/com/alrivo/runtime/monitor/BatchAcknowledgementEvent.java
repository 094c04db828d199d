/*
 * Serializable message saying which server acknowledged which batch timestamp. Both values are set
 * only by the constructor, since no setters exist, and toString joins them for logging.
 */
package com.alrivo.runtime.monitor;

import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class BatchAcknowledgementEvent implements Serializable{

	private static final long serialVersionUID = 4795859476000308457L;
	private UUID serverUUID = null;
	/**
	 * The 0L default is always overwritten by the constructor, so a null passed in stays null.
	 */
	private Long acknowledgedBatchTimestamp = 0L;
	public BatchAcknowledgementEvent(UUID serverUUID, Long acknowledgedBatchTimestamp) {
		this.serverUUID = serverUUID;
		this.acknowledgedBatchTimestamp = acknowledgedBatchTimestamp;
	}
	public UUID getServerUUID() {
		return serverUUID;
	}
	public Long getAcknowlegedBatchTimestamp() {
		return acknowledgedBatchTimestamp;
	}
	@Override
	public String toString() {
		return ("Server UUID: " + serverUUID +" AcknowledgdBatchTimestamp: " + acknowledgedBatchTimestamp);
	}
}
