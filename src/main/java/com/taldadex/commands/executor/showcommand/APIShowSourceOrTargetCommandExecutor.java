/*
 * Compiles a show-source-or-target statement and renders its file or lineage metadata as JSON for
 * API callers. execute validates the compiler's result: null becomes a 404 CommandResponse, a
 * wrong type throws a Warning, and a missing result set throws a CompilationException naming the
 * property to enable. prettyPrintJSON then turns each FileMetadataExtension into one entry of a
 * "lineage" array. It adds the application name, parent component and message at the root when a
 * message exists.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.CommandResponse;
import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.exception.CompilationException;
import com.alrivo.exception.Warning;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.Compiler.MetadataExtensionResult;
import com.alrivo.runtime.compiler.Compiler.MetadataExtensionResult.MetadataType;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceOrTargetStmt;
import com.alrivo.runtime.fileMetaExtension.FileMetadataExtension;
import com.alrivo.runtime.fileMetaExtension.OracleLineageMetadata;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class APIShowSourceOrTargetCommandExecutor implements CommandExecutor {

    private final CreateShowSourceOrTargetStmt stmt;
    private final Compiler compiler;

    /**
     * Logger
     */
    private static final Logger logger = LogManager.getLogger(APIShowSourceOrTargetCommandExecutor.class);

    public APIShowSourceOrTargetCommandExecutor(CreateShowSourceOrTargetStmt stmt, Compiler compiler) {
        this.stmt = stmt;
        this.compiler = compiler;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {

        Object obj = this.compiler.compileShowSourceOrTargetStmt(stmt);
        if (obj == null) {
            CommandResponse commandResponse = new CommandResponse();
            //TODO : Need to change the response code.
            commandResponse.setResposneCode(404);
            commandResponse.setFailureMessage("No results found.");
            return commandResponse;
        }
        // The compiler returns a plain Object, so the type is checked before the cast on the next
        // step, and an unexpected type is reported by its class name.
        if (!(obj instanceof MetadataExtensionResult)) {
            throw new Warning("Got a wrong result type. - " + obj.getClass().getName());
        }
        MetadataExtensionResult result = (MetadataExtensionResult) obj;
        // A result with a null set is answered with the startUp.properties key to enable, chosen
        // by type. FileMetadataExtension names TrackFLM, and every other type names TrackOLM.
        if(result != null && result.getResult() == null) {
            if(result.getType() == MetadataType.FileMetadataExtension) {
                throw new CompilationException("Set \"TrackFLM\" to true in startUp.properties file to activate this and restart the server.");
            }else {
                throw new CompilationException("Set \"TrackOLM\" to true in startUp.properties file to activate this and restart the server.");
            }
        }

        return prettyPrintJSON(result);
    }

    /**
     * Expects a non-null result set, as execute checks, because iterating a null set would throw.
     * Entries appear in the set's iteration order, so their order depends on the set
     * implementation.
     */
    public JSONObject prettyPrintJSON(MetadataExtensionResult obj) {

        // Each iteration overwrites parentComponent, so the root reports only the parent of the
        // last entry iterated.
        String parentComponent = null;
        String msgToBeDisplayed = obj.getMsg();
        String appName = obj.getAppName();

        Set<FileMetadataExtension> fileMetadataExtensions = obj.getResult();
        JSONObject rootObject = new JSONObject();
        JSONArray lineageArray = new JSONArray();
        Iterator<FileMetadataExtension> itr = fileMetadataExtensions.iterator();
        while (itr.hasNext()) {
            JSONObject objJSON = new JSONObject();
            FileMetadataExtension fme = itr.next();
            try {
                objJSON.put("fileName", fme.getFileName());
                objJSON.put("status", fme.getStatus());
                objJSON.put("directoryName", fme.getDirectoryName());
                long externalFileCreationTimestamp = fme.getExternalFileCreationTime();
                // A creation time of 0 is shown as N/A. Any other value is read as epoch
                // milliseconds and formatted in the JVM's default time zone, so 1000 gives
                // 1970-01-01 00:00:01 under UTC.
                if (externalFileCreationTimestamp != 0) {
                    Timestamp ft = new Timestamp(externalFileCreationTimestamp);
                    Date date = new Date(ft.getTime());
                    objJSON.put("fileCreationTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
                } else {
                    objJSON.put("fileCreationTime", "N/A");
                }
                String numberOfEvents = String.valueOf(fme.getNumberOfEvents());
                // numberOfEvents is always written as a string. 5 becomes "5", and 0 becomes ""
                // only when the status is created in any letter case, otherwise "0".
                if (fme.getStatus().equalsIgnoreCase("created") && fme.getNumberOfEvents() == 0) {
                    numberOfEvents = "";
                }
                objJSON.put("numberOfEvents", numberOfEvents);
                Long firstEventTimeStamp = fme.getFirstEventTimestamp();
                // The boxed first and last event times may be null, and both null and 0 render as
                // N/A.
                if (firstEventTimeStamp != null && firstEventTimeStamp != 0) {
                    Timestamp ft = new Timestamp(firstEventTimeStamp);
                    Date date = new Date(ft.getTime());
                    objJSON.put("firstEventTimestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
                } else {
                    objJSON.put("firstEventTimestamp", "N/A");
                }
                Long lastEventTimeStamp = fme.getLastEventTimestamp();
                if (lastEventTimeStamp != null && lastEventTimeStamp != 0) {
                    Timestamp ft = new Timestamp(lastEventTimeStamp);
                    Date date = new Date(ft.getTime());
                    objJSON.put("lastEventTimestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
                } else {
                    objJSON.put("lastEventTimestamp", "N/A");
                }
                objJSON.put("wrapNumber", fme.getWrapNumber());
                objJSON.put("sequenceNumber", fme.getSequenceNumber());
                // For the lineage metadata type, each entry is cast to the subclass to add thread
                // and change numbers. Every entry in such a result must be that subclass, or the
                // cast throws ClassCastException.
                if (obj.getType() == MetadataType.OracleLineageMetadata) {
                    OracleLineageMetadata olm = ((OracleLineageMetadata) fme);
                    objJSON.put("threadId", olm.getThreadId());
                    objJSON.put("firstChangeNumber", olm.getFirstChangeNumber());
                    objJSON.put("lastChangeNumber", olm.getLastChangeNumber());
                }
            } catch (JSONException e) {
                // A failed put is logged and the partly filled object is still appended below, so
                // an entry can lack its later fields.
                logger.error("Got an exception while creating JSON object for Show target/source command through REST API  " + e.getMessage());
            }
            parentComponent = fme.getParentComponent();
            lineageArray.put(objJSON);
        }

        // Root details are added only when a message exists and at least one entry was rendered.
        // Otherwise the root holds just the lineage array, which is empty when the set is empty.
        if (msgToBeDisplayed != null && fileMetadataExtensions.size() > 0) {
            try {
                rootObject.put("applicationName", appName);
                rootObject.put("parentComponent", parentComponent);
                rootObject.put("message", msgToBeDisplayed);
            } catch (JSONException e) {
                logger.error("Got an exception while creating JSON object for Show target/source command through REST API  " + e.getMessage());
            }
        }
        try {
            // lineage is put in its own try, so it is still attempted when adding the root details
            // failed.
            rootObject.put("lineage", lineageArray);
        } catch (JSONException e) {
            logger.error("Got an exception while creating JSON object for Show target/source command through REST API  " + e.getMessage());
        }
        return rootObject;
    }

}
