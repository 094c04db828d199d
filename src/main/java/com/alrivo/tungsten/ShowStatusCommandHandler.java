/*
 * Handles SHOW <source> STATUS in three steps: parse the options, run the command through the
 * inherited executeShowCommand, then render the JSON reply. Parsing rejects statements with more
 * than two parameters and passes the DETAILS flag on through paramsToAdapter. Rendering maps an
 * empty reply to a 404 result and an "Unsupported" reply to a 400 result. Otherwise it prints a
 * table for console and UI callers, using column widths that depend on DETAILS, and returns the
 * parsed array unchanged; unlike open transactions, nothing is written to a file.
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

public class ShowStatusCommandHandler extends ShowCommandHandler {

  private static final Logger logger = LogManager.getLogger(ShowStatusCommandHandler.class);
    // SHOW STATUS header values
  public static final String SERVER_STATUS_HDR = "ServerStatus";
  public static final String ENQUEUE_HDR = "Enqueue";
  public static final String DEQUEUE_HDR = "Dequeue";
  public static final String CAPTURE_STATUS_HDR = "CaptureStatus";
  public static final String CAPTURE_STATE_HDR = "CaptureState";
  public static final String SPILL_COUNT_HDR = "SpillCount";
  public static final String ERROR_HDR = "Error";
  public static final String FIRST_SCN_HDR = "FIRST_SCN";
  public static final String START_SCN_HDR = "START_SCN";
  public static final String APPLIED_SCN_HDR = "APPLIED_SCN";
  public static final String CAPTURED_SCN_HDR = "CAPTURED_SCN";
  public static final String OLDEST_SCN_HDR = "OLDEST_SCN";
  public static final String FILTERED_SCN_HDR = "FILTERED_SCN";
  public static final String TOTAL_MESSAGES_CAPTURED_HDR = "MESSAGES_CAPTURED";
  public static final String TOTAL_MESSAGES_ENQUEUED_HDR = "MESSAGES_ENQUEUED";
  public static final String ELAPSED_CAPTURE_TIME_HDR = "CAPTURE_TIME";
  public static final String ELAPSED_RULE_TIME_HDR = "RULE_TIME";
  public static final String ELAPSED_ENQUEUE_TIME_HDR = "ENQUEUE_TIME";
  public static final String ELAPSED_LCR_TIME_HDR = "LCR_TIME";
  public static final String ELAPSED_REDO_WAIT_TIME_HDR = "REDO_WAIT_TIME";
  public static final String REDO_MINED_HDR = "REDO_MINED";
  public static final String SESSION_RESTART_SCN_HDR = "RESTART_SCN";
  /**
   * Serves both as the statement option checked in parseInputParams and as the key forwarded to
   * the adapter.
   */
  public static final String DETAILS = "DETAILS";

  /**
   * Parsing runs before execution so that the DETAILS flag is already in paramsToAdapter.
   */
  @Override
  public Object handleCommand(CreateShowSourceStmt stmt, UUID sourceUuid, UUID srvUuid) {
    parseInputParams(stmt);
    String txnJSONString = executeShowCommand(sourceUuid, srvUuid);
    return renderShowCommandResult(stmt, txnJSONString);

  }

  @Override
  void parseInputParams(CreateShowSourceStmt stmt) {
    // A statement with three or more parameters is rejected before anything is executed; DETAILS
    // is only forwarded, not required.
    if (stmt.params.size() > 2) {
      String msg = String.format("Invalid number of arguments for " +
              "command SHOW %s command", this.getCommandType());
      throw new CompilationException(msg);
    }
    if (stmt.params.containsKey(DETAILS)) {
      paramsToAdapter.put(DETAILS, true);
    }
  }

  @NotNull
  @Override
  Object renderShowCommandResult(CreateShowSourceStmt stmt, String statusJSONString) {
    if (statusJSONString == null || statusJSONString.isEmpty()) {
      String msg = "No status available from Source " + stmt.sourceName;
      CommandResponse commandResponse = getFailureCommandResponse(stmt, msg, 404);
      // getFailureCommandResponse may return null, and then the plain message is returned.
      if (commandResponse != null) {
        return commandResponse;
      }
      return msg;
    }
    if (statusJSONString.equalsIgnoreCase("Unsupported")) {
      logger.debug("show status not applicable for current Adapter.");
      String msg = "show status not applicable to source: " + stmt.sourceName;
      CommandResponse commandResponse = getFailureCommandResponse(stmt, msg, 400);
      if (commandResponse != null) {
        return commandResponse;
      }
      return msg;
    }
    try {
      JSONArray statusJSONArray = new JSONArray(statusJSONString);
      // Only TUNGSTEN and UI callers get the printed table; other callers receive only the
      // returned array.
      if (Context.Caller.TUNGSTEN.name().equals(stmt.getCaller().name()) ||
              Context.Caller.UI.name().equals(stmt.getCaller().name())) {
        int[] columnWidths;
        // Fifteen column widths are used for the detailed view and seven for the summary, so the
        // widths follow whether DETAILS was requested.
        if (stmt.params.containsKey(DETAILS)) {
          columnWidths = new int[]{10, 10, 10, 12, 10, 12, 15, 15, 12, 10, 10, 10, 15, 10, 10};
        } else {
          columnWidths = new int[]{15, 15, 15, 15, 30, 15, 20};
        }
        String tableTitle = "Show status";
        printTable(columnWidths,tableTitle, statusJSONArray,0, stmt);
      }
      // The parsed array is returned as is, without the key flattening used for open transactions.
      return statusJSONArray;
    } catch (JSONException e) {
      String msg = String.format("Error parsing JSON Object while executing SHOW %s command.", this.getCommandType());
      logger.error(msg, e);
      throw new CompilationException("Couldn't parse the data from Source " + stmt.sourceName);
    }
  }

  @Override
  ShowCommandExecutor.CommandType getCommandType() {
    return ShowCommandExecutor.CommandType.STATUS;
  }
}
