/*
 * Names the two ciphers an encrypted value can have been made with.
 */
package com.alrivo.security;

public enum AlgorithmType {
	AES,
	PBEWithMD5AndDES
}
