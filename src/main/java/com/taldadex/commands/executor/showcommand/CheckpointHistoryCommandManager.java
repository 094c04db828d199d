/*
 * Routes checkpoint history rows to an executor by the context's caller. TUNGSTEN and UI get an
 * executor that also receives the context, while API gets one that builds JSON from the rows
 * alone. The rows list is handed over as it is, so the API executor's in-place sort reorders the
 * list this constructor received.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.executor.CommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.recovery.AppCheckpointHistory;
import com.alrivo.runtime.Context;

import java.util.List;

public class CheckpointHistoryCommandManager extends CommandManager {

    public CheckpointHistoryCommandManager(String applicationName, Context context, List<AppCheckpointHistory> appCheckpointHistoryRows) {
        caller = context.getCaller();
        if(Context.Caller.TUNGSTEN == caller || Context.Caller.UI == caller){
            commandExecutor = new TungstenCheckpointHistoryCommandExecutor(applicationName, appCheckpointHistoryRows, context);
        }
        else if(Context.Caller.API == caller){
            commandExecutor = new APICheckpointHistoryCommandExecutor(applicationName, appCheckpointHistoryRows);
        }
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        // Callers other than API, TUNGSTEN and UI get no executor, so execute returns null.
        if( commandExecutor != null ) {
            return commandExecutor.execute();
        }
        return null;
    }
}
