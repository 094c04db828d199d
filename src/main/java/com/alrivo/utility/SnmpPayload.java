/*
 * Pairs an SNMP payload's raw bytes with its string form; the constructor stores a copy of the
 * byte array.
 */
package com.alrivo.utility;

public class SnmpPayload {

	byte[] snmpBytes;
	String snmpString;

	public SnmpPayload(byte[] snmpBytes, String snmpString) {
		this.snmpBytes = snmpBytes != null ? snmpBytes.clone() : null;
		this.snmpString = snmpString;
	}

	public String getSnmpStringValue() {
		return this.snmpString;
	}

	public byte[] getSnmpByteValue() {
		return this.snmpBytes;
	}

}
