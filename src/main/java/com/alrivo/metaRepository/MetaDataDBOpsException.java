/*
 * Repository exception for failed metadata database operations, carrying a message.
 */
package com.alrivo.metaRepository;

@SuppressWarnings("serial")
public class MetaDataDBOpsException extends MetaDataRepositoryException {
	public MetaDataDBOpsException(String errorStr) {
		super(errorStr);
	}	
}
