/*
 * Supplies fixed bind and public socket addresses for a Hazelcast member, both on the same port;
 * an address is null when its host string was null.
 */
package com.alrivo.metaRepository;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class SimpleHZMemberAddressProvider implements HazelcastMemberAddressProvider, Serializable {

	private final String publicAddress;
	private final String bindAddress;
	private final int port;
	
	public SimpleHZMemberAddressProvider(String publicAddress, String bindAddress, int port) {
		this.publicAddress = publicAddress;
		this.bindAddress = bindAddress;
		this.port = port;
	}

	@Override
	public InetSocketAddress getBindAddress() {
		if (bindAddress != null) {
			// Each call builds a new InetSocketAddress, which tries to resolve the host name when
			// it is created.
			return new InetSocketAddress(bindAddress, port);
		}
		else {
			return null;
		}
	}

	@Override
	public InetSocketAddress getPublicAddress() {
		if (publicAddress != null) {
			return new InetSocketAddress(publicAddress, port);
		}
		else {
			return null;
		}
	}

}
