/*
 * Carries the outcome of one state change request back to whoever asked, tagged with the request
 * id that EventQueueManager uses to choose the response queue.
 */
package com.alrivo.appmanager;

import java.io.Serializable;

import com.alrivo.uuid.UUID;

/**
 * The app manager's answer to one application state change request.
 */
public class ChangeApplicationStateResponse implements Serializable {
	private static final long serialVersionUID = 5210961520468917473L;

	public enum RESULT {
		SUCCESS, FAILURE
	}

	private final UUID requestId;
	private final RESULT result;
	private final String exceptionMessage;

	public ChangeApplicationStateResponse(UUID requestId, RESULT result, String exceptionMessage) {
		this.requestId = requestId;
		this.result = result;
		this.exceptionMessage = exceptionMessage;
	}

	public UUID getRequestId() {
		return requestId;
	}

	public RESULT getResult() {
		return result;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	@Override
	public String toString() {
		// The message part appears only when one is set, e.g. requestId=R; result=FAILURE;
		// message=boom.
		return "requestId=" + requestId + "; result=" + result
				+ (exceptionMessage == null ? "" : "; message=" + exceptionMessage);
	}
}
