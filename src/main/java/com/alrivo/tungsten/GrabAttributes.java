/*
 * Remote call which, when run on a server member, reads the server's web base URI, derives the
 * HTTP port, HTTPS port and IP from it, and returns itself with those fields set.
 */
package com.alrivo.tungsten;

import com.hazelcast.core.HazelcastInstance;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.Server;

import org.apache.commons.lang3.StringUtils;

public class GrabAttributes implements RemoteCall {

    public String httpPort;
	public String httpsPort;
    public String serverIp;
	
	@Override
	public Object call() throws Exception {
		HazelcastInstance hz = HazelcastSingleton.get();
		hz.getCluster().getLocalMember();
		// Client members return null without reading server details.
		if (HazelcastSingleton.isClientMember()) {
			return null;
		}

		String theWebBaseUri = Server.getServer().ServerInfo.getWebBaseUri();
		httpPort = theWebBaseUri.substring(theWebBaseUri.lastIndexOf(":") + 1);
		// For a URI ending ":9080", httpPort is "9080" and httpsPort "9081"; a non-numeric tail
		// makes parseInt throw.
		httpsPort = String.valueOf(Integer.parseInt(httpPort) + 1);
		serverIp = StringUtils.substringBetween(theWebBaseUri, "http://", ":");

		return this;
	}
	
	
}
