/*
 * Turns an application's checkpoint history rows into a JSON array for API callers, or a 404
 * CommandResponse when there are no rows. Rows are sorted newest first by recorded time and
 * numbered from 1 in that order. Each row becomes an object holding the application name, source
 * and target position summaries, checkpoint type and recorded time.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.CommandResponse;
import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.recovery.AppCheckpointHistory;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class APICheckpointHistoryCommandExecutor implements CommandExecutor {

    private List<AppCheckpointHistory> appCheckpointHistoryRows = null;
    private String applicationName = null;
    /**
     * Logger
     */
    private Logger logger = LogManager.getLogger(APICheckpointHistoryCommandExecutor.class);

    public APICheckpointHistoryCommandExecutor(String applicationName, List<AppCheckpointHistory> appCheckpointHistoryRows) {
        this.applicationName = applicationName;
        this.appCheckpointHistoryRows = appCheckpointHistoryRows;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        // A null list and an empty list are treated alike, so the failure message does not tell
        // which case occurred.
        if (appCheckpointHistoryRows == null || appCheckpointHistoryRows.isEmpty()) {
            CommandResponse commandResponse = new CommandResponse();
            //TODO : Need to change the response code.
            commandResponse.setResposneCode(404);
            commandResponse.setFailureMessage("Checkpoint History for application " + applicationName + " is not available yet.");
            return commandResponse;
        }
        JSONArray checkpointHistoryRowsArray = new JSONArray();
        // The comparison is reversed, so the latest recorded time comes first. List.sort reorders
        // the caller's own list in place, which the manager passes through unchanged. A null
        // recorded time can make compareTo throw NullPointerException.
        appCheckpointHistoryRows.sort((firstEntry, secondEntry) -> secondEntry.getCheckpointRecordedTime().compareTo(firstEntry.getCheckpointRecordedTime()));
        int serialNo = 1;
        for (AppCheckpointHistory checkpointHistoryRow : appCheckpointHistoryRows) {
            JSONObject appCheckpointHistoryRow = new JSONObject();
            try {
                appCheckpointHistoryRow.put("serialNo", serialNo);
                appCheckpointHistoryRow.put("applicationName", applicationName);
                appCheckpointHistoryRow.put("sourcePositionSummary", checkpointHistoryRow.getSourcePositionSummary());
                appCheckpointHistoryRow.put("targetPositionSummary", checkpointHistoryRow.getTargetPositionSummary());
                appCheckpointHistoryRow.put("checkpointType", checkpointHistoryRow.getCheckpointType());
                appCheckpointHistoryRow.put("checkpointRecordedTime", checkpointHistoryRow.getCheckpointRecordedTime());
                checkpointHistoryRowsArray.put(appCheckpointHistoryRow);
            } catch (JSONException e) {
                logger.error("Failure in creating a JSONObject for application checkpoint history row for application " + applicationName + ". Cause: " + e.getMessage());
            }
            // serialNo advances even when a row's JSON failed and the row was skipped, so numbers
            // can have gaps. If the second row fails, the array holds serial numbers 1 and 3.
            serialNo++;
        }
        return checkpointHistoryRowsArray;
    }
}
