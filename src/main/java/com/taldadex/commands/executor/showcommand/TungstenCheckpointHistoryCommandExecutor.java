/*
 * Wraps a checkpoint-history display as a CommandExecutor. The constructor captures the
 * application name, the history rows and the runtime Context, and execute passes all three to
 * CluiMonitorView.renderAppCheckpointHistory, then returns null.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.recovery.AppCheckpointHistory;
import com.alrivo.runtime.Context;
import com.alrivo.tungsten.CluiMonitorView;

import java.util.List;

public class TungstenCheckpointHistoryCommandExecutor implements CommandExecutor 
{
	private String applicationName = null;
	private List<AppCheckpointHistory> appCheckpointHistoryRows = null;
	private Context context = null;

	public TungstenCheckpointHistoryCommandExecutor(String applicationName, List<AppCheckpointHistory> appCheckpointHistoryRows, Context context) 
	{
		this.applicationName = applicationName;
		this.appCheckpointHistoryRows = appCheckpointHistoryRows;
		this.context = context;
	}

	@Override
	public Object execute()
			throws MetaDataRepositoryException
	{
		CluiMonitorView.renderAppCheckpointHistory(applicationName, appCheckpointHistoryRows, context);
		// Clearing the name and rows after rendering means a second execute call passes nulls,
		// while the context is kept.
		applicationName = null;
		appCheckpointHistoryRows = null;
		return null;
	}

}
