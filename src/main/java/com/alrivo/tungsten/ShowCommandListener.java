package com.alrivo.tungsten;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

/**
 * Answers the SHOW requests that a server relays over the show-command topic to the member
 * running the source: the reply goes to the map the server reads, under the request's id.
 */
public class ShowCommandListener implements MessageListener<Object> {

	private static final Logger logger = LogManager.getLogger(ShowCommandListener.class);

	public static final String SHOW_COMMAND_TOPIC = "#SHOW_COMMAND_TOPIC";
	public static final String SHOW_COMMAND_MAP = "#showCmdMap";

	public static void listen() {
		HazelcastSingleton.get().getTopic(SHOW_COMMAND_TOPIC).addMessageListener(new ShowCommandListener());
	}

	@Override
	public void onMessage(Message<Object> message) {
		if (!(message.getMessageObject() instanceof ShowCommandRemoteCall)) {
			return;
		}
		ShowCommandRemoteCall call = (ShowCommandRemoteCall) message.getMessageObject();
		HazelcastInstance hz = HazelcastSingleton.get();
		if (!new UUID(hz.getLocalEndpoint().getUuid()).equals(call.getAgentID())) {
			return;
		}
		String result;
		try {
			result = call.call();
		} catch (Exception e) {
			logger.warn("SHOW request {} failed on this member: {}", call.getSequenceID(), e.getMessage(), e);
			result = "";
		}
		hz.getMap(SHOW_COMMAND_MAP).put(call.getSequenceID(), result);
	}
}
