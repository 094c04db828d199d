/*
 * Rebuilds a print-metadata statement into a command string and passes it to ComponentMetadata,
 * returning that call's result to API callers. A list or describe result is returned as it is. Any
 * other mode, or a JSONException while building JSON, yields null.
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

public class APIPrintMetaDataExecutor implements CommandExecutor {

    private final PrintMetaDataStmt stmt;
    private final Context context;
    private Logger logger = LogManager.getLogger(APIPrintMetaDataExecutor.class);

    public APIPrintMetaDataExecutor(PrintMetaDataStmt stmt, Context context) {
        this.stmt = stmt;
        this.context = context;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {

        String mode = stmt.getMode();
        String type = stmt.getType();
        String command = stmt.getCommand();
        try {
            // Switching on a String throws NullPointerException if getMode() returned null. Only
            // the exact, case-sensitive values list and describe are handled.
            switch (mode) {
                case "list":
                    return ComponentMetadata.list(mode + " " + type + "", context);
                case "describe":
                    // A null type is dropped from the string. Type "source" with command "s1"
                    // gives "describe source s1", while a null type gives "describe s1".
                    return ComponentMetadata.describe(mode + " " + ((type == null) ? "" : (type + " ")) + command, context);
                default:
                    return null;
            }
        } catch (JSONException e) {
            logger.warn("Got an exception when creating json object. " + e.getMessage() );
        }
        return null;
    }
}
