package com.alrivo.runtime.components;

/**
 * What kind of lineage a recorded file or log belongs to.
 */
public enum LineageType {
	/**
	 * Matched by exact name; appending keeps earlier ordinals.
	 */
	ORACLELINEAGE
}
