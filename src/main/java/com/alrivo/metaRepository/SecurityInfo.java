/*
 * A serializable holder for a security algorithm name, the UUID of a secured object, a secure
 * value string and a salt byte array, filled either through the four-argument constructor or
 * through the setters.
 */
package com.alrivo.metaRepository;

import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class SecurityInfo implements Serializable{

	private static final long serialVersionUID = -6301744321586692853L;
	private String securityAlgorithm;
	private UUID securityObjectUUID;
	private String secureValue;
	private byte[] salt;
	
	public SecurityInfo(){
	}

	/**
	 * The argument order (UUID, salt, algorithm, value) differs from the field order, so callers
	 * must follow this signature.
	 */
	public SecurityInfo(UUID securityObjectUUID, byte[] salt, String securityAlgorithm, String secureValue){
		this.securityObjectUUID = securityObjectUUID;
		this.salt = salt;
		this.securityAlgorithm = securityAlgorithm;				
		this.secureValue = secureValue;
	}

	public String getSecurityAlgorithm() {
		return securityAlgorithm;
	}

	public void setSecurityAlgorithm(String algo) {
		this.securityAlgorithm = algo;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	public byte[] getSalt() {
		return salt;
	}

	public void setSalt(byte[] newsalt) {
		this.salt = newsalt;
	}

	public String getSecureValue() {
		return secureValue;
	}

	public void setSecureValue(String value) {
		this.secureValue = value;
	}

	public UUID getSecurityObjectUUID() {
		return securityObjectUUID;
	}

	public void setSecurityObjectUUID(UUID objectUUID) {
		this.securityObjectUUID = objectUUID;	
	}
}
