package com.alrivo.tungsten;

import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.ShowCommandExecutor;
import com.alrivo.runtime.components.Source;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.jetbrains.annotations.Nullable;

/**
 * Remote call that runs a show command on a source's adapter, either locally on a server or by
 * relaying it to an agent.
 */
public class ShowCommandGetResult implements RemoteCall<String> {

    private static final long serialVersionUID = -7514152884255053219L;

    private static final Logger logger = LogManager.getLogger(ShowCommandGetResult.class);

    private static final String SHOW_COMMAND_TOPIC = "#SHOW_COMMAND_TOPIC";
    /**
     * The topic is resolved when the class loads, so loading this class needs the Hazelcast
     * instance to be available.
     */
    private static final ITopic<Object> showCmdTopic = HazelcastSingleton.get().getTopic(SHOW_COMMAND_TOPIC);

    /**
     * How long to wait for the reply to a Show Command Request.
     */
    private static final int WAIT_COUNTER = 120;
    private static final int WAIT_INTERVAL = 500;        // in milli second

    private final UUID componentUuid;
    private final UUID srvUuid;
    private final ShowCommandExecutor.CommandType commandType;
    private final Map<String, Object> params;

    public ShowCommandGetResult(UUID componentUuid,
                                ShowCommandExecutor.CommandType commandType,
                                UUID srvUuid,
                                Map<String, Object> params) {
        this.componentUuid = componentUuid;
        this.srvUuid = srvUuid;
        this.commandType = commandType;
        // The params are copied so the caller's map isn't kept by this call.
        this.params = new HashMap<>(params);
    }

    @Override
    public String call() throws Exception {
        Set<Member> allServers = DistributedExecutionManager.getAllServers(HazelcastSingleton.get());

        /* Execute the show command on the agent unless the given node is one of the servers,
         * in which case it is executed on the server.
         */
        boolean execOnAgent = (srvUuid != null);
        for (Member member : allServers) {
            if ((new UUID(member.getUuid())).equals(srvUuid)) {
                execOnAgent = false;
                break;
            }
        }
        String result;

        if (execOnAgent)
            result = executeShowCommandAgent();
        else
            result = showCommandServer();

        return result;
    }

    /**
     * Execute the show command within the adapter on the Server
     *
     * @return The resultJson to be returned to the client.
     * @throws JSONException
     */
    private String showCommandServer() throws JSONException {

        String result = null;

        Source sourceObj = null;
        if (BaseServer.getBaseServer() != null) {
            sourceObj = (Source) BaseServer.getBaseServer().getOpenObject(componentUuid);
        }

        // If the source isn't open on this node, null is returned.
        if (sourceObj != null) {
            try {
                ShowCommandExecutor executor = (ShowCommandExecutor) sourceObj.getAdapter();
                logger.debug("Server is calling executeShowCommand in Adapter: {}", executor.getClass());
                Object resultObject = executor.executeShowCommand(commandType, params);
                JSONArray jsonResult = null;
                if(resultObject != null){
                	// The adapter result is parsed as a JSON array; a string that isn't an array
                	// makes the JSONException propagate.
                	jsonResult = new JSONArray(resultObject.toString());
                }
                if (jsonResult != null) {
                    if (jsonResult.length() <= 0) {
                        // an empty result is treated as no result
                        jsonResult = null;
                    }
                }
                if (jsonResult != null) {
                    result = jsonResult.toString();
                }
            } catch (ClassCastException e) {
                result = "Unsupported";
            }
        }

        logger.debug("Result from Adapter on the Server {}\n", result);
        return result;
    }

    /**
     * Send a Request to execute a show command on the Agent That is managed by this server.
     *
     * @return The resultJson to be returned to the client.
     * @throws InterruptedException
     */
    @Nullable
    private String executeShowCommandAgent() throws InterruptedException {

        String result = null;    	
        logger.debug("Now sending a ShowCommand remote call to Agent");
        ShowCommandRemoteCall call = new ShowCommandRemoteCall(srvUuid, componentUuid, commandType, params);
        
        /* Send the SHowCommand Request to that Agent */
        showCmdTopic.publish(call);

        /* Wait for the RESPOND from that Agent */
        int waitCounter = WAIT_COUNTER;
        
        while (waitCounter-- > 0) {
            logger.debug("Trial -{} -- WAITING FOR AGENT RESPOND ", waitCounter);
            result = (String) HazelcastSingleton.get().getMap("#showCmdMap").get(call.getSequenceID());
            	
            
            if(result != null) {
           		
               	logger.debug("Got the respond from Agent");
               	// The reply is removed once read so the map doesn't keep growing.
               	HazelcastSingleton.get().getMap("#showCmdMap").remove(call.getSequenceID());
                break;
            }	
            logger.debug("No respond yet! Wait for {}s before next trial.", WAIT_INTERVAL);
           	
            Thread.sleep(WAIT_INTERVAL);
        }

        // Returns null if no reply arrived within the wait window.
        return result;
    }

}
