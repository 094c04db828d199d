/*
 * Base for managers that choose a CommandExecutor by caller and delegate execute to it.
 */
package com.taldadex.commands.executor;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;

public abstract class CommandManager {
	protected CommandExecutor commandExecutor;
	protected Context.Caller caller;
	
	public abstract Object execute() throws MetaDataRepositoryException;

}
