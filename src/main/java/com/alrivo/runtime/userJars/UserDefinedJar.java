package com.alrivo.runtime.userJars;

import java.io.Serializable;

import com.alrivo.runtime.components.JarType;
import com.alrivo.uuid.UUID;

/**
 * A jar loaded by a user, kept in the UserJarsMetadataStore unit with its content so that every
 * server can load it again when it starts.
 */
public class UserDefinedJar implements Serializable {

	private static final long serialVersionUID = 3120447361840129711L;

	private UUID uuid;
	private String fileName;
	private JarType type;
	private byte[] fileContent;

	public UserDefinedJar() {
	}

	/**
	 * The content array is kept as given, not copied.
	 */
	public UserDefinedJar(UUID uuid, String fileName, JarType type, byte[] fileContent) {
		this.uuid = uuid;
		this.fileName = fileName;
		this.type = type;
		this.fileContent = fileContent;
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getFileName() {
		return fileName;
	}

	public JarType getType() {
		return type;
	}

	/**
	 * Returns the stored array itself, so changes to it change this jar.
	 */
	public byte[] getFileContent() {
		return fileContent;
	}
}
