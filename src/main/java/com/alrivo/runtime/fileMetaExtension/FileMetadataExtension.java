package com.alrivo.runtime.fileMetaExtension;

import java.io.Serializable;

import com.alrivo.runtime.components.LineageType;
import com.alrivo.uuid.UUID;

/**
 * The lineage record of one file a component read or wrote: where it is, when it was made, its
 * status and how many events it held. A record is kept per component, distribution and file name,
 * so storing it again updates it.
 */
public class FileMetadataExtension implements Serializable {

	private static final long serialVersionUID = -3021796634108917216L;

	/** The component, distribution and file name in one key. */
	protected String id;
	/**
	 * id is derived from these fields in the public constructor. Callers should treat a record as
	 * keyed by component, distribution and file name.
	 */
	protected UUID parentComponentUUID;
	protected String distributionID;
	protected String fileName;
	protected String parentComponent;
	protected LineageType type;
	protected String directoryName;
	protected String status;
	protected long externalFileCreationTime;
	protected long numberOfEvents;
	/**
	 * These two are boxed and may be null; numberOfEvents is a plain long.
	 */
	protected Long firstEventTimestamp;
	protected Long lastEventTimestamp;
	protected long wrapNumber;
	protected long sequenceNumber;

	/**
	 * Subclasses and frameworks may build an empty record with this constructor. Every field stays
	 * null or zero.
	 */
	protected FileMetadataExtension() {
	}

	public FileMetadataExtension(String parentComponent, UUID parentComponentUUID, String distributionID, LineageType type,
			String directoryName, String fileName, long externalFileCreationTime, String status, long numberOfEvents,
			Long firstEventTimestamp, Long lastEventTimestamp, long wrapNumber, long sequenceNumber) {
		// The parts are joined with "/". For example, component U, distribution "d1" and file
		// "a.log" give "U/d1/a.log". A null part prints as "null".
		this.id = parentComponentUUID + "/" + distributionID + "/" + fileName;
		this.parentComponent = parentComponent;
		this.parentComponentUUID = parentComponentUUID;
		this.distributionID = distributionID;
		this.type = type;
		this.directoryName = directoryName;
		this.fileName = fileName;
		this.externalFileCreationTime = externalFileCreationTime;
		this.status = status;
		this.numberOfEvents = numberOfEvents;
		this.firstEventTimestamp = firstEventTimestamp;
		this.lastEventTimestamp = lastEventTimestamp;
		this.wrapNumber = wrapNumber;
		this.sequenceNumber = sequenceNumber;
	}

	public String getParentComponent() {
		return parentComponent;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public String getStatus() {
		return status;
	}

	public long getExternalFileCreationTime() {
		return externalFileCreationTime;
	}

	public long getNumberOfEvents() {
		return numberOfEvents;
	}

	public Long getFirstEventTimestamp() {
		return firstEventTimestamp;
	}

	public Long getLastEventTimestamp() {
		return lastEventTimestamp;
	}

	public long getWrapNumber() {
		return wrapNumber;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}
}
