/*
 * Mutable holder for the outcome of one command. Setters fill it in, and getJSONResponse turns the
 * command name, status, failure message, output and response code into a JSON object. An optional
 * attachment stream and header map travel alongside for responses that carry a file. The response
 * code starts at 200, so a caller only needs to set it on failure; every other field starts as
 * null.
 */
package com.taldadex.commands;

import java.io.InputStream;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CommandResponse {

	public void setCommand(String command) {
		this.command = command;
	}

	public void setExecutionStatus(String executionStatus) {
		this.executionStatus = executionStatus;
	}

	public void setOutput(Object output) {
		this.output = output;
	}

	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}

	public void setResposneCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Builds a new JSON object from the current field values on each call; the attachment and
	 * headers are not part of it.
	 */
	public JSONObject getJSONResponse() throws JSONException {
		JSONObject jsonResponseObject = new JSONObject();
		jsonResponseObject.put("command", this.command);
		jsonResponseObject.put("executionStatus", this.executionStatus);
		jsonResponseObject.put("failureMessage", this.failureMessage);
		jsonResponseObject.put("output", this.output);
		jsonResponseObject.put("responseCode", this.responseCode);
		return jsonResponseObject;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	
	public void setAttachment(InputStream attachment) {
		this.attachment = attachment;
	}
	
	public void setHeaders(Map<String, String> headerProperties) {
		this.headerProperties = headerProperties;
	}

	public InputStream getAttachment() {
		return attachment;
	}

	public Map<String, String> getHeaders() {
		return this.headerProperties;
	}

	private String command = null;
	private String executionStatus = null;
	private Object output = null;
	private String failureMessage = null;
	/**
	 * Starts at 200, so a response that never records a failure reports success.
	 */
	private int responseCode = 200;
	private InputStream attachment = null;
	private Map<String,String> headerProperties =null;

}
