/*
 * Starts a single Hazelcast member on a free loopback port with multicast off, then sets system
 * properties so HazelcastSingleton connects to it as a client. Through that client it runs Square
 * remote calls with DistributedExecutionManager: on any server, on the list of all servers, and
 * with an input that throws. The client is shut down before the member, each in its own finally
 * block.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;

import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

class DistributedExecutionManagerTest {

	/**
	 * Returns n × n, so 7 gives 49 and 3 gives 9; a negative n throws with the value in the
	 * message.
	 */
	static class Square implements RemoteCall<Integer> {
		final int n;

		Square(int n) {
			this.n = n;
		}

		@Override
		public Integer call() {
			if (n < 0) {
				throw new IllegalArgumentException("negative " + n);
			}
			return n * n;
		}
	}

	@Test
	void clientRunsRemoteCallOnServerMember() throws Exception {
		Config config = new Config();
		config.getGroupConfig().setName("hz-test");
		config.setProperty("hazelcast.logging.type", "none");
		config.getNetworkConfig().setPort(TestMdr.freePort()).getInterfaces().setEnabled(true).addInterface("127.0.0.1");
		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
		HazelcastInstance member = Hazelcast.newHazelcastInstance(config);
		System.setProperty("taldadex.cluster.clusterName", "hz-test");
		System.setProperty("taldadex.node.hazelcast.client", "true");
		System.setProperty("taldadex.node.interface", "127.0.0.1");
		// Read from the member's own address so the client connects to the port it actually bound.
		System.setProperty("taldadex.node.hazelcast.port", String.valueOf(member.getCluster().getLocalMember().getAddress().getPort()));
		try {
			HazelcastInstance client = HazelcastSingleton.get();
			try {
				assertTrue(HazelcastSingleton.isClientMember());
				assertEquals(49, DistributedExecutionManager.execOnAny(client, new Square(7)));
				Collection<Integer> all = DistributedExecutionManager.exec(client, new Square(3), DistributedExecutionManager.getAllServers(client));
				// The cluster has one server member, so exactly one result comes back.
				assertEquals(1, all.size());
				assertEquals(9, all.iterator().next());
				// The member-side IllegalArgumentException surfaces as a RuntimeException still
				// carrying "negative -1".
				RuntimeException e = assertThrows(RuntimeException.class, () -> DistributedExecutionManager.execOnAny(client, new Square(-1)));
				assertTrue(e.getMessage().contains("negative -1"));
			} finally {
				client.shutdown();
			}
		} finally {
			member.shutdown();
			System.clearProperty("taldadex.node.hazelcast.client");
		}
	}
}
