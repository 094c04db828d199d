/*
 * Builds the same list or describe command string from the statement and calls ComponentMetadata
 * with it. Unlike the API variant, it discards what the call returns. Every path that does not
 * throw returns null, so the caller never gets the metadata back from this method.
 */
package com.taldadex.commands.executor.printmetadata;

import com.taldadex.commands.executor.CommandExecutor;
import com.taldadex.commands.util.ComponentMetadata;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.stmts.PrintMetaDataStmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

public class TungstenPrintMetaDataExecutor implements CommandExecutor {

    private final PrintMetaDataStmt stmt;
    private final Context context;
    private Logger logger = LogManager.getLogger(TungstenPrintMetaDataExecutor.class);

    public TungstenPrintMetaDataExecutor(PrintMetaDataStmt stmt, Context context) {
        this.stmt = stmt;
        this.context = context;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {

        String mode = stmt.getMode();
        String type = stmt.getType();
        String command = stmt.getCommand();
        try {
            // Modes other than list and describe match no case, so no call is made. Only
            // JSONException is caught, so a NullPointerException from a null mode still leaves the
            // method.
            switch (mode) {
                case "list":
                    ComponentMetadata.list(mode + " " + type + "", context);
                    break;
                case "describe":
                    ComponentMetadata.describe(mode + " " + ((type == null) ? "" : (type + " ")) + command, context);
                    break;
            }
        } catch (JSONException e) {
            // A JSON failure is logged at info level only when info is enabled, and the method
            // still returns null.
            if( logger.isInfoEnabled() ){
                logger.info("Got an exception when creating json object. " + e.getMessage() );
            }
        }
        return null;
    }
}
