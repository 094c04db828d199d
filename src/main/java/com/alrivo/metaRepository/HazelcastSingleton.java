/*
 * Every accessor of the instance, including getAuthTokensMap and setTTLforLoadBalancedApps, goes
 * through get(), which is synchronized on the class. Both the member and the client configurations
 * are read from System properties only when an instance is created, so later property changes take
 * effect only with a new instance. Besides owning the instance, the class keeps a time-to-live on
 * the recently-moved-apps map. Setting the TTL updates the keys already present, and an entry
 * listener applies it to each later addition or update.
 */
package com.alrivo.metaRepository;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.uuid.AuthToken;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.PartitionGroupConfig;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

/**
 * The one Hazelcast instance of this JVM. A server node runs a full cluster member; the console and
 * agents (taldadex.node.hazelcast.client=true) join as Hazelcast clients. The instance is named after
 * the cluster and is created on first use from the node's system properties.
 */
public class HazelcastSingleton {

	private static final Logger logger = LogManager.getLogger(HazelcastSingleton.class);

	public enum WebActionClusterMemberType {
		SERVERNODE, AGENTNODE
	}

	private static final String CLUSTER_NAME = "taldadex.cluster.clusterName";
	private static final String CLUSTER_PASSWORD = "taldadex.cluster.password";
	private static final String CLIENT_MEMBER = "taldadex.node.hazelcast.client";
	private static final String INTERFACE = "taldadex.node.interface";
	private static final String PUBLIC_ADDRESS = "taldadex.node.public.address";
	private static final String SERVER_ADDRESS = "taldadex.node.servernode.address";
	private static final String TCPIP_CLUSTER = "taldadex.cluster.enable-tcpipClustering";
	private static final String HZ_PORT = "taldadex.node.hazelcast.port";
	private static final String HZ_OUTBOUND_PORTS = "taldadex.node.hazelcast.outbound.ports";
	private static final String HZ_PARTITION_GROUP = "taldadex.cluster.hazelcast.partitiongroup";
	private static final String HZ_LOGGING = "taldadex.cluster.hazelcast.logging";

	private static final int DEFAULT_PORT = 5701;
	private static final String AUTH_TOKENS_MAP = "#authTokens";
	private static final String RECENTLY_MOVED_APPS_MAP = "#RecentlyMovedApps";

	/**
	 * Guarded by the class lock through get().
	 */
	private static HazelcastInstance instance;
	/**
	 * Volatile because the entry listener reads it on Hazelcast's event threads; -1 means no TTL
	 * has been set.
	 */
	private static volatile long loadBalancedAppsTTL = -1;
	/**
	 * The instance the TTL listener was added to, so that each instance gets exactly one listener.
	 */
	private static HazelcastInstance ttlListenerInstance;

	private HazelcastSingleton() {
	}

	/**
	 * Returns the running instance, starting it (member or client) when there is none or the
	 * previous one has shut down.
	 */
	public static synchronized HazelcastInstance get() {
		// A shut-down instance is replaced, so callers never get one whose lifecycle has stopped.
		if (instance == null || !instance.getLifecycleService().isRunning()) {
			String clusterName = getClusterName();
			if (clusterName == null || clusterName.isEmpty()) {
				throw new IllegalStateException("Cluster name is not set (" + CLUSTER_NAME + ")");
			}
			if (isClientMember()) {
				logger.info("Connecting to cluster " + clusterName + " as a client");
				instance = HazelcastClient.newHazelcastClient(createClientConfig(clusterName));
			}
			else {
				logger.info("Starting cluster member of " + clusterName);
				instance = Hazelcast.newHazelcastInstance(createMemberConfig(clusterName));
			}
		}
		return instance;
	}

	/**
	 * Returns the instance that carries the given cluster name in this JVM.
	 */
	public static HazelcastInstance get(String clusterName) {
		HazelcastInstance hz = get();
		// Both configurations use the cluster name as the instance name, so a matching name means
		// the current instance.
		if (clusterName == null || clusterName.equals(hz.getName())) {
			return hz;
		}
		// Looked up by instance name among the instances of the same kind, client or member, in
		// this JVM.
		HazelcastInstance other = isClientMember() ? HazelcastClient.getHazelcastClientByName(clusterName)
				: Hazelcast.getHazelcastInstanceByName(clusterName);
		if (other == null) {
			throw new IllegalStateException("No Hazelcast instance for cluster " + clusterName);
		}
		return other;
	}

	public static String getClusterName() {
		return System.getProperty(CLUSTER_NAME);
	}

	public static boolean isClientMember() {
		return Boolean.parseBoolean(System.getProperty(CLIENT_MEMBER));
	}

	/**
	 * Logged-in sessions of the whole cluster, keyed by their token.
	 */
	public static <V> IMap<AuthToken, V> getAuthTokensMap() {
		return get().getMap(AUTH_TOKENS_MAP);
	}

	/**
	 * IPv4 addresses of this host's active, non-loopback network interfaces.
	 */
	public static List<String> getInterface() {
		List<String> result = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Down, loopback and virtual interfaces are skipped, so sub-interfaces do not add
				// their addresses twice.
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						result.add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// Addresses gathered before the failure are still returned.
			logger.warn("Unable to list the network interfaces", e);
		}
		return result;
	}

	/**
	 * Entries of #RecentlyMovedApps expire the given number of seconds after they were put; zero
	 * or less keeps them.
	 */
	public static synchronized void setTTLforLoadBalancedApps(long seconds) {
		loadBalancedAppsTTL = seconds;
		HazelcastInstance hz = get();
		IMap<Object, Object> map = hz.getMap(RECENTLY_MOVED_APPS_MAP);
		// After the instance has been replaced, the listener is added again on the new instance's
		// map.
		if (ttlListenerInstance != hz) {
			map.addEntryListener(new RecentlyMovedAppsTTL(map), false);
			ttlListenerInstance = hz;
		}
		// Entries put before this call get the new TTL here; later ones get it from the listener.
		for (Object key : map.keySet()) {
			map.setTtl(key, ttlSeconds(), TimeUnit.SECONDS);
		}
	}

	/**
	 * Any value of zero or less becomes 0.
	 */
	private static long ttlSeconds() {
		return loadBalancedAppsTTL > 0 ? loadBalancedAppsTTL : 0;
	}

	private static class RecentlyMovedAppsTTL implements EntryAddedListener<Object, Object>, EntryUpdatedListener<Object, Object> {
		private final IMap<Object, Object> map;

		RecentlyMovedAppsTTL(IMap<Object, Object> map) {
			this.map = map;
		}

		@Override
		public void entryAdded(EntryEvent<Object, Object> event) {
			// Reads the TTL at event time, so a changed TTL applies to every entry added or
			// updated afterwards.
			map.setTtl(event.getKey(), ttlSeconds(), TimeUnit.SECONDS);
		}

		@Override
		public void entryUpdated(EntryEvent<Object, Object> event) {
			map.setTtl(event.getKey(), ttlSeconds(), TimeUnit.SECONDS);
		}
	}

	private static Config createMemberConfig(String clusterName) {
		Config config = new Config();
		// The instance name equals the cluster name so that get(clusterName) can find the instance
		// by name.
		config.setInstanceName(clusterName);
		config.getGroupConfig().setName(clusterName);
		String password = System.getProperty(CLUSTER_PASSWORD);
		if (password != null) {
			config.getGroupConfig().setPassword(password);
		}
		// Hazelcast logs through log4j2 only when the logging property is "true"; otherwise its
		// logging is off.
		config.setProperty("hazelcast.logging.type", Boolean.parseBoolean(System.getProperty(HZ_LOGGING)) ? "log4j2" : "none");
		// With Hazelcast's shutdown hook off, JVM exit does not shut the member down through that
		// hook.
		config.setProperty("hazelcast.shutdownhook.enabled", "false");

		NetworkConfig network = config.getNetworkConfig();
		int port = getPort();
		String iface = System.getProperty(INTERFACE);
		String publicAddress = System.getProperty(PUBLIC_ADDRESS);
		if (publicAddress != null && !publicAddress.isEmpty()) {
			network.getMemberAddressProviderConfig().setEnabled(true)
					.setImplementation(new SimpleHZMemberAddressProvider(publicAddress, iface != null ? iface : "0.0.0.0", port));
		}
		else {
			// Without one, the member tries the port and then the ones after it; 5701 in use gives
			// 5702.
			network.setPort(port).setPortAutoIncrement(true);
			if (iface != null && !iface.isEmpty()) {
				network.getInterfaces().setEnabled(true).addInterface(iface);
			}
		}
		// The outbound port definition is passed on as written, for example a range.
		String outbound = System.getProperty(HZ_OUTBOUND_PORTS);
		if (outbound != null && !outbound.trim().isEmpty()) {
			network.addOutboundPortDefinition(outbound.trim());
		}

		JoinConfig join = network.getJoin();
		// Multicast is turned off only for TCP/IP joining; otherwise the join settings stay at
		// Hazelcast's defaults.
		if (Boolean.parseBoolean(System.getProperty(TCPIP_CLUSTER))) {
			join.getMulticastConfig().setEnabled(false);
			join.getTcpIpConfig().setEnabled(true);
			List<String> members = getServerAddresses(port);
			if (members.isEmpty()) {
				members.add((iface != null && !iface.isEmpty() ? iface : "127.0.0.1") + ":" + port);
			}
			for (String member : members) {
				join.getTcpIpConfig().addMember(member);
			}
		}

		String partitionGroup = System.getProperty(HZ_PARTITION_GROUP);
		if (partitionGroup != null && !partitionGroup.trim().isEmpty()) {
			// The group type is matched upper-cased, so "zone_aware" selects ZONE_AWARE; an
			// unknown name throws IllegalArgumentException.
			config.getPartitionGroupConfig().setEnabled(true)
					.setGroupType(PartitionGroupConfig.MemberGroupType.valueOf(partitionGroup.trim().toUpperCase()));
		}
		return config;
	}

	private static ClientConfig createClientConfig(String clusterName) {
		ClientConfig config = new ClientConfig();
		// The client carries the same instance and group name as the members, so it joins the same
		// cluster.
		config.setInstanceName(clusterName);
		config.getGroupConfig().setName(clusterName);
		String password = System.getProperty(CLUSTER_PASSWORD);
		if (password != null) {
			config.getGroupConfig().setPassword(password);
		}
		config.setProperty("hazelcast.logging.type", Boolean.parseBoolean(System.getProperty(HZ_LOGGING)) ? "log4j2" : "none");

		int port = getPort();
		List<String> addresses = getServerAddresses(port);
		if (addresses.isEmpty()) {
			String iface = System.getProperty(INTERFACE);
			addresses.add((iface != null && !iface.isEmpty() ? iface : "127.0.0.1") + ":" + port);
		}
		config.getNetworkConfig().setAddresses(addresses);
		return config;
	}

	private static int getPort() {
		String port = System.getProperty(HZ_PORT);
		if (port == null || port.trim().isEmpty()) {
			return DEFAULT_PORT;
		}
		// A non-numeric port value throws NumberFormatException, which stops the instance from
		// being created.
		return Integer.parseInt(port.trim());
	}

	/**
	 * The server addresses of taldadex.node.servernode.address, each with the Hazelcast port
	 * unless it names its own.
	 */
	private static List<String> getServerAddresses(int port) {
		List<String> result = new ArrayList<String>();
		String servers = System.getProperty(SERVER_ADDRESS);
		if (servers == null) {
			return result;
		}
		// Entries are split on commas and trimmed, and empty ones are dropped.
		for (String server : servers.split(",")) {
			server = server.trim();
			if (server.isEmpty()) {
				continue;
			}
			result.add(server.contains(":") ? server : server + ":" + port);
		}
		return result;
	}
}
