/*
 * Handles the MEMORY variant of SHOW. It validates the statement's parameters, asks the cluster
 * servers for the source's memory JSON, and then returns either a failure message or response, or
 * the parsed JSON array. For console and UI callers it also prints that array as a table.
 * handleCommand fixes the order: parseInputParams must run first because it sets or clears the
 * DETAILS flag in paramsToAdapter, which executeShowCommand sends to the servers.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandResponse;
import com.alrivo.exception.CompilationException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.ShowCommandExecutor;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceStmt;
import com.alrivo.uuid.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.jetbrains.annotations.NotNull;

public class ShowMemoryCommandHandler extends ShowCommandHandler {
    private static final Logger logger = LogManager.getLogger(ShowMemoryCommandHandler.class);

    public static final String STREAMS_POOL_HDR = "StreamsPool";
    public static final String CAPTURE_HDR = "CaptureSession";
    public static final String LOG_MINER_SESSION_HDR = "LogMinerSession";
    public static final String LOG_MINER_USED_HDR = "LOG_MINER_USED";
    public static final String LOG_MINER_MAX_HDR = "LOG_MINER_MAX";
    public static final String CAPTURE_USED_HDR = "CAPTURE_USED";
    public static final String CAPTURE_ALLOCATED_HDR = "CAPTURE_ALLOCATED";
    public static final String STREAMS_ALLOCATED_HDR = "STREAMS_ALLOCATED";
    public static final String STREAMS_CURRENT_HDR = "STREAMS_CURRENT";
    public static final String STATE_HDR = "PROPAGATION_STATE";
    public static final String DETAILS = "DETAILS";


    @Override
    public Object handleCommand(CreateShowSourceStmt stmt, UUID sourceUuid,UUID srvUuid) {
        parseInputParams(stmt);
        String txnJSONString = executeShowCommand(sourceUuid, srvUuid);
        return renderShowCommandResult(stmt, txnJSONString);
    }

    @Override
    void parseInputParams(CreateShowSourceStmt stmt) {

        // At most two parameters pass. A third one raises a CompilationException whose message
        // names the MEMORY command type.
        if(stmt.params.size() > 2) {
            String msg = String.format("Invalid number of arguments for command SHOW %s command", getCommandType());
            throw new CompilationException(msg);
        }

        if(stmt.params.containsKey(DETAILS)) {
            // paramsToAdapter lives on the shared handler instance, so DETAILS is set or cleared
            // here on every call.
            paramsToAdapter.put(DETAILS, true);
        } else {
            paramsToAdapter.remove(DETAILS);
        }
    }

    @NotNull
    @Override
    Object renderShowCommandResult(CreateShowSourceStmt stmt, String memJSONString) {
        // A null reply means no server returned text. An empty string comes from a server whose
        // source was missing or gave no data. Both cases end in the 404 branch below.
        if(memJSONString != null && !memJSONString.isEmpty()) {

            if (memJSONString.equalsIgnoreCase(UNSUPPORTED_ADAPTER)) {
                logger.debug("show memory not applicable for current Adapter.");
                String msg = "show memory not applicable to source: " + stmt.sourceName;
                // getFailureCommandResponse builds a response only for API callers. For other
                // callers it prints the message and returns null, so the plain message string is
                // returned instead.
                CommandResponse commandResponse = getFailureCommandResponse(stmt, msg, 400);
                if (commandResponse != null) {
                    return commandResponse;
                }

                return msg;
            }

            try {
                JSONArray memJSONArray = new JSONArray(memJSONString);

                // Callers are compared by enum name. API callers receive only the returned array,
                // and nothing is printed for them.
                if(Context.Caller.TUNGSTEN.name().equals(stmt.getCaller().name()) ||
                        Context.Caller.UI.name().equals(stmt.getCaller().name())) {
                    String tableTitle = "Show memory";

                    int[] columnWidths;
                    if(stmt.params.containsKey(DETAILS)) {
                        // With DETAILS the table uses seven widths, the last being 20; without it,
                        // three widths of 15. printTable picks widths by column position and falls
                        // back to 15 past the array's end, so a summary row with four keys gets 15
                        // for each column.
                        columnWidths = new int[]{10, 10, 10, 10, 10, 10, 20};
                    } else {
                        columnWidths = new int[]{15, 15, 15};
                    }
                    printTable(columnWidths, tableTitle, memJSONArray, 0, stmt);
                }

                return memJSONArray;

            } catch (JSONException e) {
                String msg = String.format("Error parsing JSON Object while executing SHOW %s command", getCommandType());
                logger.error(msg, e);
                throw new CompilationException("Couldn't parse the data from Source " + stmt.sourceName);
            }

        } else {
            String msg = String.format("No memory info available from Source %s", stmt.sourceName);
            CommandResponse commandResponse = getFailureCommandResponse(stmt, msg, 404);
            if (commandResponse != null ) {
                return commandResponse;
            } else {
                return msg;
            }
        }
    }

    @Override
    ShowCommandExecutor.CommandType getCommandType() {
        return ShowCommandExecutor.CommandType.MEMORY;
    }
}
