/*
 * Mutable holder for what an API request produces. It keeps JSON command responses appended in
 * call order, an optional attachment stream, a header map and a response code that stays null
 * until set.
 */
package com.taldadex.commands.executor.result;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public class APIExecutionResult {
    private InputStream attachment;
    private Map<String , String> headerProperties =  new HashMap<>();
    private List<JSONObject> commandResponseJSONList = new ArrayList<>();
    private Integer responseCode = null;

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public void addCommandResponse(JSONObject commandResponseJSON) {
        this.commandResponseJSONList.add(commandResponseJSON);
    }

    /**
     * Returns the field itself, not a copy, so changes the caller makes to the list are seen here.
     */
    public List<JSONObject> getCommandResponseList() {
        return commandResponseJSONList;
    }

    public void setAttachment(InputStream attachment) {
        this.attachment = attachment;
    }


    public InputStream getAttachment() {
        return attachment;
    }

    public Map<String, String> getHeaderProperties() {
        return headerProperties;
    }

    /**
     * Replaces the map instead of merging into it; passing null makes getHeaderProperties return
     * null.
     */
    public void setHeaderProperties( Map<String, String> headerProperties) {
        this.headerProperties = headerProperties;
    }

}
