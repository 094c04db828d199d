package com.alrivo.tungsten;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.taldadex.commands.CommandLineProcessor;
import com.taldadex.commands.CommandResponse;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.ShowCommandExecutor;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceStmt;
import com.alrivo.utility.TableUtility;
import com.alrivo.uuid.UUID;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jetbrains.annotations.Nullable;

/**
 * Made this class as an abstract class to dispatch the different {@link ShowCommandExecutor.CommandType} requests
 */
public abstract class ShowCommandHandler {
    private static final Logger logger = LogManager.getLogger(ShowCommandHandler.class);

    private static final int DEFAULT_COLUMN_WIDTH = 15;
    static final String UNSUPPORTED_ADAPTER = "Unsupported";

    //Input Parameter lists
    Map<String,Object> paramsToAdapter = new HashMap<>(1);
    Map<String,Object> params = new HashMap<>(1);

    /**
     * Command handles the Show Command with parameters specified when Source is created
     * @param sourceUuid it is for which show command params given
     * @param stmt it is to handle each params seperately
     * @return it is the Show Command output
     */
    public abstract Object handleCommand(CreateShowSourceStmt stmt, UUID sourceUuid, UUID srvUuid);

    /**
     * Used to parse the input parameters given with the original command.
     * In that it will filter the invalid parameters and create our own parameter map
     * @param stmt from which to fetch parameters and errors reported to statement
     */
    abstract void parseInputParams(CreateShowSourceStmt stmt);

    /**
     * Call needed Agent classes to generate JSON data, ship it back to server
     * @param sourceUuid Parameter for the fetching JSON Object from Hazelcast
     * @return first non-null json string returned by the servers for the given source uuid
     */
    String executeShowCommand(UUID sourceUuid, UUID srvUuid) {
        // The action carries this handler's command type and the adapter parameters filled in by
        // parseInputParams, so that method must run before this one.
        ShowCommandGetResult action = new ShowCommandGetResult(sourceUuid, getCommandType(), srvUuid, paramsToAdapter);
        HazelcastInstance hz = HazelcastSingleton.get();
        Set<Member> allSrvs = DistributedExecutionManager.getAllServers(hz);
        String result = null;
        try {
            // Every server runs the action; a server that has nothing for the source returns null
            // and is skipped, so the first non-null answer wins and any later ones are dropped.
            Collection<String> manyResults = DistributedExecutionManager.exec(hz, action, allSrvs);
            for (String _result : manyResults) {
                if (_result == null) {
                    continue;
                }
                result = _result;
                break;
            }
        } catch (Exception e) {
            // A failure anywhere in the broadcast is only logged, and the method then returns
            // null, which callers treat the same as having no data.
            logger.error("Couldn't execute SHOW command.", e);
        }
        return result;
    }

    /**
     * Render the Show command result data for UI and Tungsten concole
     * @param stmt to use for writing the result to client
     * @param jsonString to extract the {@link JSONArray} data and send to client
     * @return result data for UI and Tungsten Console
     */
    abstract Object renderShowCommandResult(CreateShowSourceStmt stmt, String jsonString);

    /**
     * not allow to call without the implementor
     * @return the specific {@link ShowCommandExecutor.CommandType} instance for each subclass
     */
    abstract ShowCommandExecutor.CommandType getCommandType();

    /**
     * @return value to identify the Column which specifies the key of the data
     */
    String getColumnIdName() {return null;}

    /**
     * Returns null for non-API callers, because for them the message is printed to the console
     * right here instead.
     */
    @Nullable
    CommandResponse getFailureCommandResponse(CreateShowSourceStmt stmt, String msg, int responseCode) {
        if (stmt.getCaller() == Context.Caller.API) {
            CommandResponse commandResponse = new CommandResponse();
            commandResponse.setExecutionStatus("Failure");
            commandResponse.setFailureMessage(msg);
            commandResponse.setResposneCode(responseCode);
            return commandResponse;
        } else {
            CommandLineProcessor.printfln(msg, stmt.getCommandLineProcessor().getContext().getRenderer());
        }
        return null;
    }

    void printToConsole(String content, Context context) {
        CommandLineProcessor.printfln(content, context.getRenderer());
    }

    /**
     * Each array entry must be a single-key object that maps a row id to an object of column
     * values. The column layout is taken from the first row only, so later rows with extra keys
     * overflow the arrays.
     */
    void printTable(int[] columnWidths, String tableTitle, JSONArray jsonArray, int startIndex, CreateShowSourceStmt stmt) throws JSONException {
        TableUtility.Column[] columns = null;
        TableUtility.Table resultTable = null;

        for (int row = 0; row < jsonArray.length(); row++) {

            JSONObject jsonObj = jsonArray.getJSONObject(row);
            //Following steps required to get specific columns inside LINEAGE JSONs
            String id = (String) jsonObj.keys().next();
            JSONObject objContent = jsonObj.getJSONObject(id);
            JSONArray keysArray = objContent.names();

            // With startIndex 1 and three keys, the row has four cells: the id in cell 0 and the
            // values in cells 1 to 3.
            int len = keysArray.length() + startIndex;

            int index = startIndex;

            // When the first key is the id column itself, no separate id column is prepended
            if (getColumnIdName() != null && getColumnIdName().equals(keysArray.getString(0))) {
                len = keysArray.length();
                index = 0;
            }
            //Every Id is stored at the first column
            String[] rowContentList = new String[len];
            // When index is 0, this id is later overwritten by the value of the first key, which
            // is the id column itself.
            rowContentList[0] = id;

            //Create columns for valid values of particular records
            if (columns == null) {
                columns = new TableUtility.Column[len];
                // The id column header is added only when an id column is prepended before the
                // keys.
                if (index != 0) {
                    columns[0] = new TableUtility.Column(getColumnIdName(), columnWidths[0]);
                }
            }

            for (int col = 0; col < keysArray.length(); col++, index++) {
                String columnName = keysArray.getString(col);
                if (columns[index] == null) {
                    // Create the valid Column names for the result table
                    // if user not specified the column width, pass the default column width
                    int width = columnWidths.length <= index ? DEFAULT_COLUMN_WIDTH : columnWidths[index];
                    columns[index] = new TableUtility.Column(columnName, width);
                }
                // JSON null values leave the cell as a Java null rather than the text "null".
                if (!objContent.isNull(columnName)) {
                    rowContentList[index] = objContent.getString(columnName);
                }
            }
            if (resultTable == null) {
                resultTable = new TableUtility.Table(tableTitle, false, columns, true, true);
            }

            resultTable.addRow((Object[]) rowContentList);
        }

        // An empty array prints nothing at all, not even a title.
        if (resultTable != null) {
            printToConsole(resultTable.toString(), stmt.getCommandLineProcessor().getContext());
        }
    }

}
