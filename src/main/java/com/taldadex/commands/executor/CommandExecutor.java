/*
 * Single-method contract for running one command and returning its result object.
 */
package com.taldadex.commands.executor;

import com.alrivo.metaRepository.MetaDataRepositoryException;

/**
 * Interface for command execution
 */
public interface CommandExecutor {
	public Object execute() throws MetaDataRepositoryException;
}
