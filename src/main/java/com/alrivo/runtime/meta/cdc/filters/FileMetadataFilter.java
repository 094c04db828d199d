/*
 * Serializable holder of criteria for file metadata lookups: parent component, component UUID,
 * directory, file name and distribution id, all set by the constructor and read through getters.
 */
package com.alrivo.runtime.meta.cdc.filters;

import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class FileMetadataFilter implements Serializable {
	private String parentComponent;
	private String directoryName;
	private UUID componentUUID;
	private String distributionID;
	/**
	 * The constructor always overwrites this empty default, so a null argument leaves filename
	 * null.
	 */
	private String filename = "";

	public FileMetadataFilter(String parentComponent, UUID componentUUID, String directoryName, String filename,
			String distributionId) {
		this.parentComponent = parentComponent;
		this.directoryName = directoryName;
		this.componentUUID = componentUUID;
		this.distributionID = distributionId;
		this.filename = filename;
	}

	public String getParentComponent() {
		return parentComponent;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public UUID getComponentUUID() {
		return componentUUID;
	}

	public String getDistributionID() {
		return distributionID;
	}

	public String getFilename() {
		return filename;
	}

}
