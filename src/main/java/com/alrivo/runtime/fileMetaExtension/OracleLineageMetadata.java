/*
 * A lineage record for a log file read by a change reader, adding the redo thread and the first
 * and last change numbers to the file record. The constructor fixes the lineage type and passes a
 * wrap number of 0 to the parent, so the record id is still component id, distribution id and file
 * name.
 */
package com.alrivo.runtime.fileMetaExtension;

import com.alrivo.runtime.components.LineageType;
import com.alrivo.uuid.UUID;

/**
 * The lineage record of one redo or archive log an Oracle reader mined: the redo thread and the
 * range of change numbers it covered.
 */
public class OracleLineageMetadata extends FileMetadataExtension {

	private static final long serialVersionUID = 5817052297516338123L;

	private int threadId;
	/**
	 * Change numbers are stored as the strings given, without parsing.
	 */
	private String firstChangeNumber;
	private String lastChangeNumber;

	protected OracleLineageMetadata() {
	}

	public OracleLineageMetadata(String parentComponent, UUID parentComponentUUID, String distributionID,
			String directoryName, String fileName, long externalFileCreationTime, String status, long numberOfEvents,
			Long firstEventTimestamp, Long lastEventTimestamp, long sequenceNumber, int threadId, String firstChangeNumber,
			String lastChangeNumber) {
		// The lineage type is fixed by this class rather than given by the caller, and wrap number
		// is always 0L.
		super(parentComponent, parentComponentUUID, distributionID, LineageType.ORACLELINEAGE, directoryName, fileName,
				externalFileCreationTime, status, numberOfEvents, firstEventTimestamp, lastEventTimestamp, 0L, sequenceNumber);
		this.threadId = threadId;
		this.firstChangeNumber = firstChangeNumber;
		this.lastChangeNumber = lastChangeNumber;
	}

	public int getThreadId() {
		return threadId;
	}

	public String getFirstChangeNumber() {
		return firstChangeNumber;
	}

	public String getLastChangeNumber() {
		return lastChangeNumber;
	}
}
