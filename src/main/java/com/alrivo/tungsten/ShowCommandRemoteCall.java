/*
 * Runs as a remote call on a server. It finds the open source component by its UUID, asks that
 * source's adapter to execute one SHOW command type with the given parameters, and returns the
 * output as JSON array text. An empty string means no open object was found, the adapter returned
 * no output, or the array was empty. The UNSUPPORTED_ADAPTER marker means the adapter is not a
 * ShowCommandExecutor.
 */
package com.alrivo.tungsten;

import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.ShowCommandExecutor;
import com.alrivo.runtime.components.Source;
import com.alrivo.uuid.UUID;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;

public class ShowCommandRemoteCall implements RemoteCall<String> {
    private static final Logger logger = LogManager.getLogger(ShowCommandRemoteCall.class);
    private final UUID sequenceID;
    private final UUID agentUuid;
    private final UUID componentUuid;
    private final ShowCommandExecutor.CommandType commandType;
    private final Map<String, Object> params;
    private static final long serialVersionUID = 6392149780185205389L;

    public ShowCommandRemoteCall(UUID agentUuid, UUID componentUuid, ShowCommandExecutor.CommandType commandType, Map<String, Object> params) {
        // Each instance gets a new time-based UUID, readable through getSequenceID.
        this.sequenceID = UUID.genCurTimeUUID();
        this.agentUuid = agentUuid;
        this.componentUuid = componentUuid;
        this.commandType = commandType;
        this.params = params;
    }

    @Override
    public String call() throws Exception {
        String result = "";
        Source sourceObj = (Source) BaseServer.getBaseServer().getOpenObject(componentUuid);

        if (sourceObj != null) {
            try {
                ShowCommandExecutor executor = (ShowCommandExecutor) sourceObj.getAdapter();
                logger.debug("Agent is calling executeShowCommand in Adapter: {}", executor.getClass());

                Object resultObject = executor.executeShowCommand(commandType, params);
                JSONArray txnResult = null;
                // The output is reparsed as a JSON array. Text that is not an array makes the
                // constructor throw JSONException, which leaves call. An empty array such as []
                // has length 0, so the result stays the empty string.
                if (resultObject != null ){
                    txnResult = new JSONArray(resultObject.toString());
                }
                if (txnResult != null && txnResult.length() > 0) {
                    result = txnResult.toString();
                }
            } catch (ClassCastException e) {
                result = ShowCommandHandler.UNSUPPORTED_ADAPTER;
            }
        }
        logger.debug("Result from Adapter on the Agent {} \n", result);
        return result;
    }

    public UUID getSequenceID() {
        return sequenceID;
    }

    public UUID getAgentID() {
        return agentUuid;
    }
}
