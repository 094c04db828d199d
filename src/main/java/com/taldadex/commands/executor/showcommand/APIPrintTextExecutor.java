/*
 * Parses the given text as a JSON array and returns it to API callers. Text that does not parse
 * yields a 404 CommandResponse whose message is "Text print failed." followed directly by the
 * parser's message, with no space between.
 */
package com.taldadex.commands.executor.showcommand;

import com.taldadex.commands.CommandResponse;
import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class APIPrintTextExecutor implements CommandExecutor {

    /**
     * Logger
     */
    private Logger logger = LogManager.getLogger(APIPrintTextExecutor.class);

    private String text = null;

    public APIPrintTextExecutor(String text) {
        this.text = text;
    }

    @Override
    public Object execute() throws MetaDataRepositoryException {
        try {
            // The text must be a whole JSON array such as [1,2]. A JSON object or a bare word
            // fails here and takes the catch path.
            JSONArray txtJSONArray = new JSONArray(text);
            return txtJSONArray;
        } catch (JSONException e) {
            this.logger.error("Checkpoint render failed", e);
            CommandResponse commandResponse = new CommandResponse();
            //TODO : Need to change the response code.
            commandResponse.setResposneCode(404);
            commandResponse.setFailureMessage("Text print failed." + e.getMessage());
            return commandResponse;
        }
    }
}
