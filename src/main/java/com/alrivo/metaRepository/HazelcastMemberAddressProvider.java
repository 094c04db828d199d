package com.alrivo.metaRepository;

import java.net.InetSocketAddress;

import com.hazelcast.instance.EndpointQualifier;
import com.hazelcast.spi.MemberAddressProvider;

/**
 * Supplies the bind and public address of a Hazelcast member; every endpoint uses the same pair.
 */
public interface HazelcastMemberAddressProvider extends MemberAddressProvider {

	@Override
	InetSocketAddress getBindAddress();

	@Override
	InetSocketAddress getPublicAddress();

	/**
	 * Every endpoint qualifier gets the same pair, so implementations supply only the two
	 * no-argument methods.
	 */
	@Override
	default InetSocketAddress getBindAddress(EndpointQualifier qualifier) {
		return getBindAddress();
	}

	@Override
	default InetSocketAddress getPublicAddress(EndpointQualifier qualifier) {
		return getPublicAddress();
	}
}
