/*
 * Handles SHOW <source> OPENTRANSACTIONS. handleCommand first turns the statement's options into
 * two maps inherited from the base handler: params holds local choices (source name, dump flag,
 * dump path), and paramsToAdapter holds the limit and transaction IDs. It then runs the command
 * through executeShowCommand and renders the JSON string that comes back. Rendering turns an empty
 * reply into a 404 result and an "Unsupported" reply into a 400 result. Otherwise it prints a
 * table for console and UI callers, may write the pretty-printed JSON to a file, and returns a
 * flattened array with camel-cased keys.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.taldadex.commands.CommandResponse;
import com.alrivo.exception.CompilationException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.ShowCommandExecutor;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceStmt;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.UUID;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jetbrains.annotations.NotNull;

public class ShowOpentransactionCommandHandler extends ShowCommandHandler {

  private static final Logger logger = LogManager.getLogger(ShowOpentransactionCommandHandler.class);
  /**
   * "-DUMP" must carry a path, while bare "DUMP" must carry no value and falls back to a
   * timestamped default file name.
   */
  private static final String MINUS_DUMP = "-DUMP";
  private static final String DUMP = "DUMP";
  private static final String MINUS_LIMIT = "-LIMIT";
  /**
   * Limit sent in paramsToAdapter when the statement has no -LIMIT option.
   */
  private static final int DEFAULT_LIMIT_VALUE = 10;

  private static final String DUMP_TO_FILE = "dumpToFile";
  private static final String DUMP_PATH = "dumpPath";
  private static final String SOURCE_NAME = "sourceName";
  public static final String TRANSACTION_ID_HDR = "Transaction ID";
  public static final String NUMBER_OPS_HDR = "# of Ops";
  public static final String SEQUENCE_ID_HDR = "Sequence #";
  public static final String START_SCN_HDR = "StartSCN";
  public static final String RBA_BLOCK_HDR = "Rba block #";
  public static final String THREAD_ID_HDR = "Thread #";
  public static final String TIME_STAMP_HDR = "TimeStamp";
  public static final String TRANSACTION_ID = "-ID";
  public static final String LIMIT = "LIMIT";
  /**
   * Lowest limit parseInputParams accepts; any parsed value below it is rejected.
   */
  public static final String LIMIT_VALUE_ALL = "-1";

  /**
   * Parsing must run before rendering, because renderShowCommandResult reads DUMP_TO_FILE and
   * DUMP_PATH from params.
   */
  @Override
  public Object handleCommand(CreateShowSourceStmt stmt, UUID sourceUuid, UUID srvUuid) {
      parseInputParams(stmt);
      String txnJSONString = executeShowCommand(sourceUuid, srvUuid);
      return renderShowCommandResult(stmt, txnJSONString);
  }

  /**
   * Validates each option and throws CompilationException with a usage hint on a missing or
   * malformed argument, so nothing is executed for a bad statement.
   */
  @Override
  void parseInputParams(CreateShowSourceStmt stmt) {
    params.put(SOURCE_NAME ,stmt.sourceName);
    // The else-if makes -DUMP win when both -DUMP and DUMP are given, so the DUMP value is then
    // not checked.
    if (stmt.params.containsKey(MINUS_DUMP)) {
      String dumpPath = (String)stmt.params.get(MINUS_DUMP);
      if (dumpPath == null || dumpPath.length() == 0) {
        throw new CompilationException("SHOW <sourceName> OPENTRANSACTIONS " + MINUS_DUMP + " requires an argument 'path/fileName', " +
                "please use 'DUMP' for default output file path. Type 'HELP SHOW;' for more assistance.");
      }
      params.put(DUMP_TO_FILE, true);
      params.put(DUMP_PATH, dumpPath);
    } else if (stmt.params.containsKey(DUMP)) {
      String value = (String)stmt.params.get(DUMP);
      if (value != null && value.length() > 0) {
        throw new CompilationException("Unrecognized argument '" +
                value  + "' for " + DUMP + ", please use " + MINUS_DUMP +
                " 'path/fileName' for user-defined output file path. Type 'HELP SHOW;' " +
                "for more assistance.");
      }
      params.put(DUMP_TO_FILE, true);
    }

    if (stmt.params.containsKey(MINUS_LIMIT)) {
      String limitStr = (String)stmt.params.get(MINUS_LIMIT);
      int limit;
      // Null and empty values fail here, before Integer.valueOf would throw a less helpful
      // NumberFormatException.
      if (limitStr == null || limitStr.length() == 0) {
        throw new CompilationException("SHOW <sourceName> OPENTRANSACTIONS " + MINUS_LIMIT + " requires an argument. " +
                "Type 'HELP SHOW;' for more assistance.");
      }
      try {
        // For example, "abc" becomes a CompilationException, while "-2" parses but fails the range
        // check below; "-1", "0" and "25" pass unchanged.
        limit = Integer.valueOf(limitStr);
      } catch (NumberFormatException e) {
         throw new CompilationException("Unrecognized argument '" +
                limitStr  + "' for " + MINUS_LIMIT + ".");
      }
      if (limit < Integer.valueOf(LIMIT_VALUE_ALL)) {
        throw new CompilationException("Illegal argument for " + MINUS_LIMIT + ": " + limit);
      }

      paramsToAdapter.put(LIMIT, limit);
    } else {
      paramsToAdapter.put(LIMIT, DEFAULT_LIMIT_VALUE);
    }

    if (stmt.params.containsKey(TRANSACTION_ID)) {
      String txnIdStr = (String)stmt.params.get(TRANSACTION_ID);
      if (txnIdStr == null || txnIdStr.length() == 0) {
        throw new CompilationException("SHOW <sourceName> OPENTRANSACTIONS " + TRANSACTION_ID
         + " requires arguments in the format: 'txnid1,txnid2,txnid3'. Type 'HELP SHOW;' for more assistance.");
      }
      // The regex swallows whitespace around commas, so "a , b,c" becomes [a, b, c]. Asking for
      // IDs also forces a file dump even without DUMP flags, in which case DUMP_PATH stays unset
      // and the default file name is used.
      List<String> dumpTxnIds = Arrays.asList(txnIdStr.split("\\s*,\\s*"));
      paramsToAdapter.put(TRANSACTION_ID, dumpTxnIds);
      params.put(DUMP_TO_FILE, true);
    }
  }

  /**
   * Returns either a CommandResponse or a plain String for empty and "Unsupported" replies, or a
   * JSONArray on success.
   */
  @NotNull
  @Override
  Object renderShowCommandResult(CreateShowSourceStmt stmt, String txnJSONString) {
      if (txnJSONString == null || txnJSONString.isEmpty()) {
      String msg;
      // When -ID was given, the 404 message echoes the raw ID string so the user sees which IDs
      // found nothing.
      if (stmt.params.containsKey(TRANSACTION_ID)) {
        msg = "No open transactions were found from Source " + stmt.sourceName + " with the provided transaction ID(s): " + stmt.params.get(TRANSACTION_ID).toString();
        CommandResponse commandResponse = getFailureCommandResponse(stmt, msg, 404);
        // getFailureCommandResponse can return null, and then the bare message string is returned
        // instead.
        if (commandResponse != null) {
          return commandResponse;
        }
        return msg;
      } else {
        msg = "No open transactions were found from Source " + stmt.sourceName;
        CommandResponse commandResponse = getFailureCommandResponse(stmt, msg, 404);
        if(commandResponse != null)
            {
          return commandResponse;
            }
        return msg;
          }
      }
      // The match ignores case, so "UNSUPPORTED" also yields the 400 result.
      if (txnJSONString.equalsIgnoreCase("Unsupported")) {
      logger.debug("Open transactions not applicable for current Adapter.");
      String msg = "Open Transactions not applicable to source: " + stmt.sourceName;
      CommandResponse commandResponse = getFailureCommandResponse(stmt, msg, 400);
      if (commandResponse != null) {
        return commandResponse;
      }
      return msg;
    }
    try {
      JSONArray txnJSONArray = new JSONArray(txnJSONString);
      // Only TUNGSTEN and UI callers get the printed table; every other caller receives only the
      // returned array.
      if (Context.Caller.TUNGSTEN.name().equals(stmt.getCaller().name()) ||
              Context.Caller.UI.name().equals(stmt.getCaller().name())) {
        int[] columnWidths = {15, 10, 10, 15, 15, 10, 15};
        String tableTitle = "Show open transactions";
        printTable(columnWidths,tableTitle, txnJSONArray,1, stmt);
      }

      // DUMP_TO_FILE is stored as Boolean true, which String.valueOf turns into "true"; when the
      // key is absent the "false" default keeps the dump off.
      if ("true".equalsIgnoreCase(String.valueOf(this.params.getOrDefault(DUMP_TO_FILE, "false")))) {
        String defaultFileName = "OpenTransactions";
        String dumpPath = (String) params.get(DUMP_PATH);
        CommandLineProcessor lineProcessor = stmt.getCommandLineProcessor();
        // Without a command line processor there is no context for messages, so no file is written
        // and nothing is reported.
        if (lineProcessor != null) {
          // toString(4) indents the JSON by four spaces per level. exportToFile returns null on
          // failure, which suppresses the success message below.
          Path dumpFile = exportToFile(txnJSONArray.toString(4), dumpPath, defaultFileName, lineProcessor.getContext());
          if (dumpFile != null) {
            if (!stmt.params.containsKey(TRANSACTION_ID)) {
              CommandLineProcessor.printfln("Transaction information has been written to '" + dumpFile.toAbsolutePath() + "'",
                      stmt.getCommandLineProcessor().getContext().getRenderer());
            } else {
              CommandLineProcessor.printfln("Transaction information with transaction ID(s): " + stmt.params.get(TRANSACTION_ID).toString()  + " has been written to '" + dumpFile + "'",
                      stmt.getCommandLineProcessor().getContext().getRenderer());
            }
          }
        }
      }
      // Each element has the shape {txnId: {key: value, ...}} and is flattened into
      // {"transactionId": txnId, camelCasedKey: value, ...} for the caller.
      JSONArray modifiedTransactionJSONArray = new JSONArray();
      for (int i =0; i < txnJSONArray.length(); i++) {
        JSONObject actualTransactionObject = txnJSONArray.getJSONObject(i);
        // Only the first key of each element is read, so any further keys in the same element are
        // ignored.
        String transactionId = actualTransactionObject.keys().next().toString();
        JSONObject actualTransaction = actualTransactionObject.getJSONObject(transactionId);

        JSONObject modifiedTransaction = new JSONObject();
        JSONArray keysArray = actualTransaction.names();
        modifiedTransaction.put("transactionId",transactionId);
        for (int j = 0; j < keysArray.length(); j++) {
          String keyName = keysArray.getString(j);
          // getString reads every field as text, so numeric fields come back as strings in the
          // result.
          String value = actualTransaction.getString(keyName);
          modifiedTransaction.put(Utility.convertToCamelCase(keyName),value);
        }
        modifiedTransactionJSONArray.put(modifiedTransaction);
      }
        return modifiedTransactionJSONArray;
    } catch (JSONException e) {
      logger.error("Error parsing JSON Object while executing SHOW OPENTRANSACTIONS command.", e);
      throw new CompilationException("Couldn't parse the data from Source " + stmt.sourceName);
    }
  }

  @Override
  ShowCommandExecutor.CommandType getCommandType() {
    return ShowCommandExecutor.CommandType.OPENTRANSACTIONS;
  }

  /**
   * Names the transaction ID header as the identifying column for the base handler.
   */
  @Override
  String getColumnIdName() {
    return TRANSACTION_ID_HDR;
  }

  /**
   * Writes text to filePath, or to a generated name when filePath is empty, and returns the
   * absolute path written, or null after reporting an IOException.
   */
  private Path exportToFile(String text, String filePath, String defaultFileName, Context context) {
    // The whole JSON text is written as one list element, so Files.write adds a single line
    // separator at the end.
    List<String> lines = Arrays.asList(text);
    try {
      // A null, empty or "./"-style path gets the name OpenTransactions_ plus the current time in
      // yyyy-MM-dd_HH.mm.ss form, with no extension, relative to the working directory.
      if (filePath == null || filePath.isEmpty() || filePath.equals("." + File.separator)) {
        filePath = defaultFileName + "_" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(Calendar.getInstance().getTime());
      }
      // Strips a leading "." plus separator. For example, with "/" as separator, "./out.json"
      // becomes substring(2), which is "out.json".
      if (filePath.indexOf("." + File.separator) == 0) {
        filePath = filePath.substring(File.separator.length() + 1);
      }
      Path file = Paths.get(filePath);
      // CREATE with TRUNCATE_EXISTING overwrites any existing file at that path instead of
      // appending to it.
      return Files.write(file, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE).toAbsolutePath();
    } catch (IOException e) {
      String err = "Could not write data to file " + filePath + ": " + e.getMessage();
      CommandLineProcessor.printfln(err, context.getRenderer());
      logger.error(err);
      return null;
    }
  }
}
