/*
 * Base filter that returns the given set unchanged; subclasses override filter to narrow the set
 * and log through the shared static logger.
 */
package com.alrivo.runtime.meta.cdc.filters;

import com.alrivo.runtime.meta.cdc.CDCMetadataExtension;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CDCMetadataFilter {

	protected static Logger logger = LogManager.getLogger(OracleCDCMetadataFilter.class);

	public Set<? extends CDCMetadataExtension> filter(Set<CDCMetadataExtension> target) {

		return target;

	}

}
