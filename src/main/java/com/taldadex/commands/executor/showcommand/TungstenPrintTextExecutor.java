/*
 * Captures a text and a Context at construction, and on each execute exports that text to the
 * console through CluiMonitorView, returning null.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.tungsten.CluiMonitorView;

/**
 * Prints text on the console via the CluiMonitorView.export method.
 */
public class TungstenPrintTextExecutor implements CommandExecutor {

    private final String text;
    private final Context context;

    public TungstenPrintTextExecutor(final String text, final Context context) {
        super();
        this.text = text;
        this.context = context;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        // Both fields are final and left unchanged, so repeated calls export the same text each
        // time.
        CluiMonitorView.export(text, null, context);
        return null;
    }
}
