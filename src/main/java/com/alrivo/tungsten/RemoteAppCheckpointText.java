/*
 * Remote call that, on the node running it, builds an application's checkpoint as a string from
 * the namespace, application name and format given at construction.
 */
package com.alrivo.tungsten;

import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.utility.Utility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteAppCheckpointText implements RemoteCall<String> {
	private static final long serialVersionUID = 8311149978152363410L;
	private static final Logger logger = LogManager.getLogger(RemoteAppCheckpointText.class);

	/**
	 * These three values are final, so a call keeps the arguments it was built with when it is
	 * sent to a remote node.
	 */
	private final String namespace;
	private final String applicationName;
	private final String format;

	public RemoteAppCheckpointText(String namespace, String applicationName, String format) {
		this.namespace = namespace;
		this.applicationName = applicationName;
		this.format = format;
	}

	@Override
	public String call() throws Exception {
		String result = Utility.getApplicationCheckpointString(namespace, applicationName, format);
		return result;
	}
}
