/*
 * Runs the API form of a show source or target statement and prints the lineage array of its JSON
 * result as a table through the context's renderer. The table's columns are the listed names that
 * the first lineage entry has, in list order. An optional message is printed before the table, and
 * an empty lineage prints a line naming the component instead. Any result that is not a JSON
 * object prints "No results found." JSON errors are logged rather than printed, and execute
 * returns null in every case.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.CommandLineProcessor;
import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceOrTargetStmt;
import com.alrivo.utility.GenerateTableFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Runs a show source or target statement for the console: the lineage the API form gives, printed
 * as a table.
 */
public class TungstenShowSourceOrTargetCommandExecutor implements CommandExecutor {

    private static final Logger logger = LogManager.getLogger(TungstenShowSourceOrTargetCommandExecutor.class);

    /**
     * Fixes the order of the table's columns. A name the first lineage entry lacks is left out of
     * the table.
     */
    private static final List<String> COLUMNS = Arrays.asList("fileName", "status", "directoryName", "fileCreationTime",
            "numberOfEvents", "firstEventTimestamp", "lastEventTimestamp", "wrapNumber", "sequenceNumber", "threadId",
            "firstChangeNumber", "lastChangeNumber");

    private final CreateShowSourceOrTargetStmt stmt;
    private final Compiler compiler;

    public TungstenShowSourceOrTargetCommandExecutor(CreateShowSourceOrTargetStmt stmt, Compiler compiler) {
        this.stmt = stmt;
        this.compiler = compiler;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        Object result = new APIShowSourceOrTargetCommandExecutor(stmt, compiler).execute();
        // Null, or any other non-JSON result, takes this branch.
        if (!(result instanceof JSONObject)) {
            CommandLineProcessor.printfln("No results found.", compiler.getContext().getRenderer());
            return null;
        }
        try {
            JSONObject root = (JSONObject) result;
            // A missing "lineage" key throws JSONException, which is caught below, so only the log
            // records it.
            JSONArray lineage = root.getJSONArray("lineage");
            List<String> columns = new ArrayList<String>();
            for (String column : COLUMNS) {
                // Only the first entry decides the columns: if it has just fileName and status,
                // the table has those two columns. A later entry lacking one of them makes
                // getString throw, and then no table is printed.
                if (lineage.length() > 0 && lineage.getJSONObject(0).has(column)) {
                    columns.add(column);
                }
            }
            List<List<String>> rows = new ArrayList<List<String>>();
            for (int i = 0; i < lineage.length(); i++) {
                List<String> row = new ArrayList<String>();
                for (String column : columns) {
                    row.add(lineage.getJSONObject(i).getString(column));
                }
                rows.add(row);
            }
            if (root.has("message")) {
                CommandLineProcessor.printfln(root.getString("message"), compiler.getContext().getRenderer());
            }
            // An empty lineage also leaves the column list empty, so the table generator is
            // reached only when there are rows.
            CommandLineProcessor.printfln(rows.isEmpty() ? "No lineage recorded for " + stmt.getComponentName()
                    : GenerateTableFormat.generateTable(columns, rows, new int[] { 0, 1, 2 }),
                    compiler.getContext().getRenderer());
        } catch (JSONException e) {
            // The error goes to the log only; the console shows at most the message printed before
            // the failure.
            logger.error("Cannot render the lineage of " + stmt.getComponentName() + ": " + e.getMessage());
        }
        return null;
    }
}
