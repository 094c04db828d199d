/*
 * Hands the monitor command's parameters and session context to
 * CluiMonitorView.handleMonitorRequest and returns null. Both fields are cleared after the call,
 * so calling execute a second time passes nulls.
 */
package com.taldadex.commands.executor.mon;

import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.tungsten.CluiMonitorView;

import java.util.List;

public class TungstenMonitorCommandExecutor implements CommandExecutor {

    private List<String> params = null;
    private Context context = null;

    public TungstenMonitorCommandExecutor(List<String> params, Context context) {
        this.params = params;
        this.context = context;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        CluiMonitorView.handleMonitorRequest(this.params, this.context);
        this.params = null;
        this.context = null;
        return null;
    }
}
