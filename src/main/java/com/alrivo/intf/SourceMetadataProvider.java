package com.alrivo.intf;

import com.alrivo.runtime.compiler.TypeDefOrName;

import java.util.Map;

/**
 * A source adapter that describes the tables it reads, so that a type can be created for each.
 */
public interface SourceMetadataProvider {

	/**
	 * The definition of each table the source reads, keyed by table name.
	 */
	Map<String, TypeDefOrName> getMetadata() throws Exception;
}
