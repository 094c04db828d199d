/*
 * Chooses how to print a text from the context's caller. TUNGSTEN and UI get an executor holding
 * the context, and API gets one that parses the text as a JSON array. For any other caller no
 * executor is set and execute returns null.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.executor.CommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;

public class PrintTextCommandManager extends CommandManager {

    public PrintTextCommandManager(Context context, String text) {
        caller = context.getCaller();
        if (Context.Caller.TUNGSTEN == caller || Context.Caller.UI == caller) {
            commandExecutor = new TungstenPrintTextExecutor(text, context);
        } else if (Context.Caller.API == caller) {
            commandExecutor = new APIPrintTextExecutor(text);
        }
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        if (commandExecutor != null) {
            return commandExecutor.execute();
        }
        return null;
    }
}
