package com.alrivo.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;

/**
 * Runs RemoteCalls on server members through Hazelcast's executor service, and hands them to
 * agents, which are Hazelcast clients, through the agent message topic.
 */
public class DistributedExecutionManager {

	/**
	 * Each RemoteCall is submitted to the executor of this name, so every server member runs
	 * remote calls from the same executor.
	 */
	private static final Logger logger = LogManager.getLogger(DistributedExecutionManager.class);

	private static final String EXECUTOR_NAME = "#RemoteCallExecutor";
	/**
	 * Agents are Hazelcast clients and run no executor tasks, so calls reach them only as messages
	 * on this topic.
	 */
	public static final String AGENT_MESSAGE_TOPIC = "#AGENT_MESSAGE_TOPIC";

	private DistributedExecutionManager() {
	}

	/**
	 * A RemoteCall addressed to the agents whose server IDs are listed.
	 */
	public static class AgentMessage implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Set<UUID> targets;
		private final RemoteCall<?> call;

		public AgentMessage(Set<UUID> targets, RemoteCall<?> call) {
			this.targets = targets;
			this.call = call;
		}

		public Set<UUID> getTargets() {
			return targets;
		}

		public RemoteCall<?> getCall() {
			return call;
		}
	}

	/**
	 * Data members of the cluster, oldest first.
	 */
	public static Set<Member> getAllServers(HazelcastInstance hz) {
		// A LinkedHashSet keeps the cluster's member order, which Hazelcast gives oldest first.
		// Lite members hold no data and are left out.
		Set<Member> servers = new LinkedHashSet<Member>();
		for (Member member : hz.getCluster().getMembers()) {
			if (!member.isLiteMember()) {
				servers.add(member);
			}
		}
		return servers;
	}

	/**
	 * The oldest server member, or an empty set when there is none.
	 */
	public static Set<Member> getFirstServer(HazelcastInstance hz) {
		// Returns on the first pass, so only the oldest server is taken.
		for (Member member : getAllServers(hz)) {
			return Collections.singleton(member);
		}
		return Collections.emptySet();
	}

	/**
	 * Runs the call on one server member and returns its result.
	 */
	public static <T> T execOnAny(HazelcastInstance hz, RemoteCall<T> call) {
		IExecutorService executor = hz.getExecutorService(EXECUTOR_NAME);
		// Hazelcast picks the member. This blocks until that member's result or failure comes
		// back.
		return waitFor(executor.submit(call));
	}

	/**
	 * Runs the call on each of the given members and returns their non-null results.
	 */
	public static <T> Collection<T> exec(HazelcastInstance hz, RemoteCall<T> call, Set<Member> members) {
		Collection<T> results = new ArrayList<T>();
		// A null or empty member set returns an empty, modifiable list without touching the
		// executor.
		if (members == null || members.isEmpty()) {
			return results;
		}
		IExecutorService executor = hz.getExecutorService(EXECUTOR_NAME);
		Map<Member, Future<T>> futures = executor.submitToMembers(call, members);
		for (Future<T> future : futures.values()) {
			// Waits on each member in turn. The first failure is thrown, and the results gathered
			// so far are dropped. Null results are skipped, so the list can be shorter than the
			// member set.
			T result = waitFor(future);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}

	/**
	 * Publishes the call to the given agents without waiting; they return results through the
	 * cluster's shared structures.
	 */
	public static void sendMessage(HazelcastInstance hz, Set<UUID> agents, RemoteCall<?> call) {
		if (agents == null || agents.isEmpty()) {
			return;
		}
		// The targets are copied into a HashSet, so the message always holds a serializable set of
		// its own.
		hz.getTopic(AGENT_MESSAGE_TOPIC).publish(new AgentMessage(new HashSet<UUID>(agents), call));
		if (logger.isDebugEnabled()) {
			logger.debug("Sent " + call.getClass().getName() + " to agents " + agents);
		}
	}

	private static <T> T waitFor(Future<T> future) {
		try {
			return future.get();
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted while waiting for a remote call", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Unwraps the remote failure so callers get its own type. Only checked exceptions are
			// wrapped.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		}
	}
}
