/*
 * Picks a monitor executor from the caller kind in the Context and hands execute to it: API
 * callers get APIMonitorCommandExecutor, while TUNGSTEN and UI callers get
 * TungstenMonitorCommandExecutor.
 */
package com.taldadex.commands.executor.mon;

import com.taldadex.commands.executor.CommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;

import java.util.List;

public class MonitorCommandManager extends CommandManager {

	public MonitorCommandManager(List<String> params, Context context) {
		super();
		this.caller = context.getCaller();
		if (Context.Caller.API == caller) {
			commandExecutor = new APIMonitorCommandExecutor(params, context);
		} else if ((Context.Caller.TUNGSTEN == caller) || (Context.Caller.UI == caller)) {
			commandExecutor = new TungstenMonitorCommandExecutor(params, context);
		}
	}

	@Override
	public Object execute() throws MetaDataRepositoryException {
		// Any other caller leaves commandExecutor unset, so execute returns null instead of a
		// result.
		if (commandExecutor != null) {
			return commandExecutor.execute();
		} else {
			return null;
		}
	}

}
