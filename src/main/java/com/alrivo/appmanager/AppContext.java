/*
 * Keeps the app manager's bookkeeping for one application and turns its lifecycle steps into node
 * commands. deployFlowOnNodes fixes the placement from the flow's first deployment plan entry and
 * its group; the start, stop and deploy steps then send commands through execute, which records
 * the targets and, when asked, the nodes whose answers are awaited, which
 * removedAndCheckWaitStatus counts down. Separate confirmation sets per command, keyed by action
 * and timestamp, run beside that wait. Exceptions are kept in a local set and in a shared
 * Hazelcast map under the app id, and reads merge both.
 */
package com.alrivo.appmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.Event.EventAction;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.DeploymentStrategy;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.recovery.AppCheckpointBuilder;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.recovery.NodeCheckpoint;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.Member;

/**
 * The app manager's state of one application: its status, where it is deployed, which node
 * answers it waits for, the events it postponed, its errors and the checkpoint being gathered.
 * Commands go to the NodeManagers of the nodes the application is deployed on.
 */
public class AppContext implements Serializable {
	private static final long serialVersionUID = -2730469312154402191L;
	private static final Logger logger = LogManager.getLogger(AppContext.class);

	/**
	 * Name of the shared map holding each application's exceptions under its app id.
	 */
	public static final String APP_EXCEPTIONS_MAP = "#AppManagerAppExceptions";

	private final UUID appId;
	private final String appName;
	private Status currentStatus;
	private Status desiredStatus;
	/**
	 * Raised by one on each startApp and put into every command execute sends, as EPOCH_NUMBER.
	 */
	private Long epochNumber = 0L;

	/**
	 * Server id to the flow ids placed there, in insertion order; only deployFlowOnNodes,
	 * resetCaches and removedManagedNode change it.
	 */
	private final Map<UUID, List<UUID>> deployment = new LinkedHashMap<>();
	/**
	 * Targets of the latest execute call, awaited or not; startWaitingForResponses rebuilds the
	 * wait from them.
	 */
	private final Set<UUID> lastCommandNodes = new LinkedHashSet<>();
	/**
	 * Nodes still to answer the current awaited command, which waitingFor names.
	 */
	private final Set<UUID> waitingNodes = new LinkedHashSet<>();
	private String waitingFor;
	/**
	 * Error carried by an answer during the current wait; reset whenever a new wait starts.
	 */
	private ExceptionEvent lastWaitingExceptionEvent;
	/**
	 * Confirmation sets keyed by commandKey, each starting as the nodes deployed on when the wait
	 * began.
	 */
	private final Map<String, Set<UUID>> commandWaits = new HashMap<>();

	/**
	 * Set by callers and never cleared here.
	 */
	private Event currentRunningEvent;
	private EventAction currentRunningActionType;
	private final LinkedList<Event> deferredEvents = new LinkedList<>();

	private final Set<ExceptionEvent> exceptionEvents = new LinkedHashSet<>();
	private final Map<UUID, String> statusDetails = new LinkedHashMap<>();
	private final Map<String, String> contextMessages = new LinkedHashMap<>();
	private Map<String, Object> stateParams;
	private final AppCheckpointBuilder checkpointBuilder = new AppCheckpointBuilder();
	private int softResumeCount;
	private boolean restartWhenDeployed;
	private UUID pendingRequest;

	public AppContext(MetaInfo.Flow flow, Status currentStatus) {
		this.appId = flow.getUuid();
		this.appName = flow.getFullName();
		// A null status is taken as CREATED.
		this.currentStatus = currentStatus == null ? Status.CREATED : currentStatus;
	}

	public UUID getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * The application's meta object as the repository holds it now, or null when it is gone.
	 */
	public MetaInfo.Flow getFlow() {
		try {
			// Any read failure is logged and turned into null, so callers treat an unreadable flow
			// the same as a missing one.
			return FlowUtil.getFlow(appId);
		} catch (Exception e) {
			logger.warn("Cannot read application {}: {}", appName, e.getMessage());
			return null;
		}
	}

	public Status getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(Status status) {
		this.currentStatus = status;
	}

	/**
	 * The final status a (re)deployment leads to: the status a load-balance move returns to, or
	 * the one the application had when the app manager took it over.
	 */
	public Status getDesiredAppStatus() {
		// A load-balance status, when DesiredStateManager holds one for this app, wins over the
		// locally set desiredStatus.
		Status lb = DesiredStateManager.getLoadBalanceDesiredStatus(appId);
		return lb != null ? lb : desiredStatus;
	}

	public void setDesiredAppStatus(Status status) {
		this.desiredStatus = status;
	}

	public void updateLoadBalanceDesiredStatus(Status status) throws Exception {
		DesiredStateManager.updateLoadBalanceDesiredStatus(status, appId);
	}

	public Long getEpochNumber() {
		return epochNumber;
	}

	public boolean isRecoveryEnabled() {
		MetaInfo.Flow flow = getFlow();
		// An unreadable flow, or a recovery period of 0 or less, counts as recovery off.
		return flow != null && flow.getRecoveryPeriod() > 0;
	}

	public void updateStatusDetail(UUID serverId, String detail) {
		// Null removes the server's detail instead of storing null.
		if (detail == null) {
			statusDetails.remove(serverId);
		} else {
			statusDetails.put(serverId, detail);
		}
	}

	public String getStatusDetail() {
		// Null rather than an empty string when no server has a detail; otherwise the details in
		// first-insertion order, e.g. "a; b".
		return statusDetails.isEmpty() ? null : String.join("; ", statusDetails.values());
	}

	public void addContextMessage(String key, String message) {
		contextMessages.put(key, message);
	}

	public void setStateParams(Map<String, Object> params) {
		// Copied so later changes to the caller's map don't show here; the getter returns this
		// copy itself.
		this.stateParams = params == null ? null : new HashMap<>(params);
	}

	public Map<String, Object> getStateParams() {
		return stateParams;
	}

	public void execute(ActionType action, boolean waitForResponses) {
		execute(action, getNodesDeployedOn(), null, waitForResponses);
	}

	public void execute(ActionType action, Map<String, Object> params, boolean waitForResponses,
			Collection<UUID> nodes) {
		execute(action, nodes, params, waitForResponses);
	}

	/**
	 * Sends the command to the NodeManager of each node. With waitForResponses the app waits for
	 * one answer from each of them.
	 */
	public void execute(ActionType action, Collection<UUID> nodes, Map<String, Object> params,
			boolean waitForResponses) {
		// Null nodes means every deployed node; the set drops duplicates and keeps the given
		// order.
		Set<UUID> targets = new LinkedHashSet<>(nodes == null ? getNodesDeployedOn() : nodes);
		lastCommandNodes.clear();
		lastCommandNodes.addAll(targets);
		// Only awaited commands reset the wait, so a command sent without waiting, such as
		// UNDEPLOY, leaves waitingNodes and waitingFor as they were.
		if (waitForResponses) {
			waitingNodes.clear();
			waitingNodes.addAll(targets);
			lastWaitingExceptionEvent = null;
			waitingFor = action.name();
		}
		Map<String, Object> commandParams = params == null ? new HashMap<>() : new HashMap<>(params);
		commandParams.put(NodeManager.EPOCH_NUMBER, epochNumber);
		for (UUID serverId : targets) {
			List<UUID> flows = deployment.get(serverId);
			// Each node gets its own copy so the FLOW_IDS added next stays per node.
			Map<String, Object> p = new HashMap<>(commandParams);
			// A node passed explicitly but not in deployment gets no FLOW_IDS.
			if (flows != null) {
				p.put(NodeManager.FLOW_IDS, new ArrayList<>(flows));
			}
			Member member = AppManagerServerLocation.getMember(serverId);
			// A node missing from the cluster is skipped and dropped from the wait so it can't
			// hold it open, but it stays in lastCommandNodes.
			if (member == null) {
				logger.warn("Cannot send {} of {} to server {}: it is not in the cluster", action, appName, serverId);
				waitingNodes.remove(serverId);
				continue;
			}
			logger.debug("Sending {} of {} to server {}", action, appName, serverId);
			NodeManager.send(member, new NodeManager.Command(appId, appName, action, p));
		}
	}

	public Map<UUID, List<UUID>> getDeploymentInfo() {
		// New map and new lists, so callers can't change deployment through the result.
		Map<UUID, List<UUID>> copy = new LinkedHashMap<>();
		for (Map.Entry<UUID, List<UUID>> e : deployment.entrySet()) {
			copy.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		return copy;
	}

	public Set<UUID> getNodesDeployedOn() {
		return new LinkedHashSet<>(deployment.keySet());
	}

	public void resetCaches() {
		// Wait sets, status and epoch are left as they are.
		deployment.clear();
		statusDetails.clear();
	}

	/**
	 * Deploys (or redeploys) the application's caches and flows on the nodes it is placed on.
	 */
	public Status startCaches() {
		// Nothing placed yet: no command goes out.
		if (deployment.isEmpty()) {
			return Status.NOT_ENOUGH_SERVERS;
		}
		execute(ActionType.DEPLOY, getNodesDeployedOn(), null, true);
		return Status.DEPLOYING;
	}

	public Status stopCaches() {
		execute(ActionType.STOP_CACHES, false);
		return currentStatus;
	}

	/**
	 * The start step: the nodes start the application's flows.
	 */
	public Status startApp() {
		if (deployment.isEmpty()) {
			return Status.NOT_ENOUGH_SERVERS;
		}
		// Each start attempt gets a new epoch, carried by this and every later command until the
		// next startApp.
		epochNumber = epochNumber + 1;
		Map<String, Object> params = new HashMap<>();
		// The three start steps all send START and differ only in START_STEP: STARTING here,
		// VERIFYING_STARTING and STARTING_SOURCES below.
		params.put(NodeManager.START_STEP, Status.STARTING.name());
		execute(ActionType.START, getNodesDeployedOn(), params, true);
		return Status.STARTING;
	}

	public Status verifyStart() {
		Map<String, Object> params = new HashMap<>();
		params.put(NodeManager.START_STEP, Status.VERIFYING_STARTING.name());
		execute(ActionType.START, getNodesDeployedOn(), params, true);
		return Status.VERIFYING_STARTING;
	}

	public Status startSources(Map<String, Object> params) {
		// The caller's params are copied so START_STEP isn't written into them.
		Map<String, Object> p = params == null ? new HashMap<>() : new HashMap<>(params);
		p.put(NodeManager.START_STEP, Status.STARTING_SOURCES.name());
		execute(ActionType.START, getNodesDeployedOn(), p, true);
		return Status.STARTING_SOURCES;
	}

	public Status stopApp() {
		if (deployment.isEmpty()) {
			return Status.NOT_ENOUGH_SERVERS;
		}
		execute(ActionType.STOP, true);
		return Status.STOPPING;
	}

	/**
	 * Places the application on the given nodes following its deployment plan. Returns the nodes
	 * it is newly placed on, with the flows placed there; empty when the placement did not change.
	 * Nodes it no longer belongs on get UNDEPLOY.
	 */
	public Map<UUID, List<UUID>> deployFlowOnNodes(List<UUID> nodes, EventAction action) throws Exception {
		MetaInfo.Flow flow = getFlow();
		Map<UUID, List<UUID>> placement = new LinkedHashMap<>();
		if (flow != null) {
			// Only the first plan entry counts; a null or empty plan means no group and no ON_ONE
			// rule.
			List<MetaInfo.Flow.Detail> plan = flow.deploymentPlan;
			MetaInfo.Flow.Detail detail = plan == null || plan.isEmpty() ? null : plan.get(0);
			List<UUID> eligible = eligibleServers(detail, nodes);
			// With too few eligible servers placement stays empty, so each current node in the
			// given list gets UNDEPLOY below and deployment ends empty.
			if (!eligible.isEmpty() && enough(detail, eligible)) {
				List<UUID> chosen = new ArrayList<>();
				if (detail == null || detail.strategy != DeploymentStrategy.ON_ONE) {
					chosen.addAll(eligible);
				} else {
					UUID current = null;
					// Keeps the last current node that is still eligible, so an ON_ONE app stays
					// where it runs; only when none is eligible does it take the first eligible.
					// E.g. deployed on B with eligible [A, B] gives B.
					for (UUID s : deployment.keySet()) {
						if (eligible.contains(s)) {
							current = s;
						}
					}
					chosen.add(current != null ? current : eligible.get(0));
				}
				for (UUID s : chosen) {
					List<UUID> flows = new ArrayList<>();
					// Each chosen node gets the app's own id as its only flow.
					flows.add(appId);
					placement.put(s, flows);
				}
			}
		}
		// Nodes kept from before are not returned, so an unchanged placement gives an empty map.
		Map<UUID, List<UUID>> added = new LinkedHashMap<>();
		for (Map.Entry<UUID, List<UUID>> e : placement.entrySet()) {
			if (!deployment.containsKey(e.getKey())) {
				added.put(e.getKey(), e.getValue());
			}
		}
		Set<UUID> removed = new LinkedHashSet<>(deployment.keySet());
		removed.removeAll(placement.keySet());
		// Only nodes in the given list get UNDEPLOY; a dropped node outside it gets no command but
		// is still forgotten below.
		removed.retainAll(nodes);
		if (!removed.isEmpty()) {
			// Sent before deployment is replaced, so each removed node still gets its old
			// FLOW_IDS; sent without waiting, so the current wait stays.
			execute(ActionType.UNDEPLOY, removed, null, false);
		}
		deployment.clear();
		deployment.putAll(placement);
		return added;
	}

	public boolean hasEnoughServers(List<UUID> nodes) {
		MetaInfo.Flow flow = getFlow();
		if (flow == null) {
			return false;
		}
		MetaInfo.Flow.Detail detail = flow.deploymentPlan == null || flow.deploymentPlan.isEmpty() ? null
				: flow.deploymentPlan.get(0);
		return enough(detail, eligibleServers(detail, nodes));
	}

	private boolean enough(MetaInfo.Flow.Detail detail, List<UUID> eligible) {
		// Never below 1, even when the group asks for 0 or can't be read.
		long minimum = 1;
		if (detail != null && detail.deploymentGroup != null) {
			MetaInfo.DeploymentGroup dg = deploymentGroup(detail.deploymentGroup);
			if (dg != null) {
				minimum = Math.max(1, dg.getMinimumRequiredServers());
			}
		}
		return eligible.size() >= minimum;
	}

	/**
	 * The given nodes that belong to the plan's deployment group (every node when the plan names
	 * none, or names the group "default"), leaving out nodes that already run as many
	 * applications as the group allows.
	 */
	private List<UUID> eligibleServers(MetaInfo.Flow.Detail detail, Collection<UUID> nodes) {
		List<UUID> eligible = new ArrayList<>();
		MetaInfo.DeploymentGroup dg = detail == null || detail.deploymentGroup == null ? null
				: deploymentGroup(detail.deploymentGroup);
		// A plan naming a group that can't be read makes no server eligible, so the app can't be
		// placed.
		if (detail != null && detail.deploymentGroup != null && dg == null) {
			return eligible;
		}
		for (UUID node : nodes) {
			if (dg == null || "default".equalsIgnoreCase(dg.getName()) || inGroup(dg, node)) {
				// The cap applies to the default group too, and only to nodes the app isn't on
				// yet; maxApps 0 or less means no cap. E.g. with maxApps 2, a node running two
				// other apps is skipped, one running this app is kept.
				if (dg != null && dg.maxApps > 0 && !deployment.containsKey(node)
						&& AppManager.countAppsOn(node) >= dg.maxApps) {
					continue;
				}
				eligible.add(node);
			}
		}
		return eligible;
	}

	private static boolean inGroup(MetaInfo.DeploymentGroup dg, UUID node) {
		// The group's member map is checked first; otherwise the server's meta object decides, by
		// its group ids or by its name among the configured members.
		if (dg.groupMembers.containsKey(node)) {
			return true;
		}
		try {
			MetaInfo.MetaObject server = MetadataRepository.getINSTANCE().getMetaObjectByUUID(node,
					WASecurityManager.get().getTOKEN());
			if (server instanceof MetaInfo.Server) {
				return ((MetaInfo.Server) server).deploymentGroupsIDs.contains(dg.getUuid())
						|| dg.configuredMembers.contains(server.getName());
			}
		} catch (Exception e) {
			// A read failure counts as not in the group.
			logger.warn("Cannot read server {}: {}", node, e.getMessage());
		}
		return false;
	}

	private static MetaInfo.DeploymentGroup deploymentGroup(UUID id) {
		try {
			MetaInfo.MetaObject o = MetadataRepository.getINSTANCE().getMetaObjectByUUID(id,
					WASecurityManager.get().getTOKEN());
			// Any other kind of object, a missing one or a read failure gives null.
			return o instanceof MetaInfo.DeploymentGroup ? (MetaInfo.DeploymentGroup) o : null;
		} catch (Exception e) {
			logger.warn("Cannot read deployment group {}: {}", id, e.getMessage());
			return null;
		}
	}

	/**
	 * Forgets a node that left the cluster. True when the application was placed on it.
	 */
	public boolean removedManagedNode(UUID serverId) {
		// The node is dropped from every wait so none stays open on it; the result tells whether
		// placement changed.
		waitingNodes.remove(serverId);
		lastCommandNodes.remove(serverId);
		for (Set<UUID> pending : commandWaits.values()) {
			pending.remove(serverId);
		}
		statusDetails.remove(serverId);
		return deployment.remove(serverId) != null;
	}

	public void startWaitingForResponses(String what) {
		waitingNodes.clear();
		// Includes any targets execute skipped as missing from the cluster, since they stay in
		// lastCommandNodes.
		waitingNodes.addAll(lastCommandNodes);
		lastWaitingExceptionEvent = null;
		waitingFor = what;
	}

	/**
	 * Counts the node's answer (with the error it reported, if any) and returns how many nodes
	 * are still to answer.
	 */
	public int removedAndCheckWaitStatus(UUID serverId, ExceptionEvent exceptionEvent) {
		// An error is kept only from a node that was still awaited, so a repeated answer can't
		// replace it; a null serverId records its error without counting a node.
		if (serverId != null && waitingNodes.remove(serverId) && exceptionEvent != null) {
			lastWaitingExceptionEvent = exceptionEvent;
		} else if (serverId == null && exceptionEvent != null) {
			lastWaitingExceptionEvent = exceptionEvent;
		}
		// 0 means the wait is over, or none was running.
		return waitingNodes.size();
	}

	public void clearAllWaitingNodes() {
		waitingNodes.clear();
		waitingFor = null;
	}

	public ExceptionEvent getLastWaitingExeptionEvent() {
		return lastWaitingExceptionEvent;
	}

	private static String commandKey(EventAction action, long commandTimestamp) {
		// E.g. STOP at timestamp 42 gives "STOP@42", so the same action with another timestamp is
		// a separate wait.
		return action + "@" + commandTimestamp;
	}

	public void startWaitingForCommandNotifications(EventAction action, long commandTimestamp) {
		// Starting again with the same key replaces the pending set.
		commandWaits.put(commandKey(action, commandTimestamp), new LinkedHashSet<>(deployment.keySet()));
	}

	public void stopWaitingForCommandNotifications(EventAction action, long commandTimestamp) {
		commandWaits.remove(commandKey(action, commandTimestamp));
	}

	public boolean isWaitingForCommandNotifications(EventAction action, long commandTimestamp) {
		return commandWaits.containsKey(commandKey(action, commandTimestamp));
	}

	/**
	 * Counts one node's confirmation of the command: the number still to confirm, 0 when all
	 * did (the wait ends), or -1 when the command is not awaited.
	 */
	public int removedAndCheckWaitStatusForCommandEvents(EventAction action, long commandTimestamp, UUID serverId) {
		String key = commandKey(action, commandTimestamp);
		Set<UUID> pending = commandWaits.get(key);
		if (pending == null) {
			return -1;
		}
		// Removing a node that isn't pending changes nothing, but the count is still returned.
		pending.remove(serverId);
		if (pending.isEmpty()) {
			// Dropped at zero, so a later answer with the same key gets -1.
			commandWaits.remove(key);
			return 0;
		}
		return pending.size();
	}

	public void setCurrentRunningEvent(Event event, EventAction action) {
		this.currentRunningEvent = event;
		this.currentRunningActionType = action;
	}

	public Event getCurrentRunningEvent() {
		return currentRunningEvent;
	}

	public EventAction getCurrentRunningActionType() {
		return currentRunningActionType;
	}

	public void addEventToDeferredQueue(Event event) {
		deferredEvents.add(event);
	}

	public List<Event> takeDeferredEvents() {
		// Returned in arrival order and the queue emptied, so each deferred event is handed out
		// once.
		List<Event> events = new ArrayList<>(deferredEvents);
		deferredEvents.clear();
		return events;
	}

	public void addExceptionEvent(ExceptionEvent exceptionEvent) {
		if (exceptionEvent == null) {
			return;
		}
		exceptionEvents.add(exceptionEvent);
		addExceptionEventToIMap(exceptionEvent);
	}

	public void addExceptionEventToIMap(ExceptionEvent exceptionEvent) {
		if (exceptionEvent == null) {
			return;
		}
		// The stored set is read, extended and written back under the app id, a new set being made
		// when none is stored yet.
		Map<UUID, HashSet<ExceptionEvent>> map = HazelcastSingleton.get().getMap(APP_EXCEPTIONS_MAP);
		HashSet<ExceptionEvent> set = map.get(appId);
		if (set == null) {
			set = new HashSet<>();
		}
		set.add(exceptionEvent);
		map.put(appId, set);
	}

	public Set<ExceptionEvent> getExceptionEvents() {
		// Local events come first, then the shared map's; the set drops duplicates.
		Set<ExceptionEvent> all = new LinkedHashSet<>(exceptionEvents);
		Set<ExceptionEvent> stored = HazelcastSingleton.get().<UUID, HashSet<ExceptionEvent>>getMap(APP_EXCEPTIONS_MAP)
				.get(appId);
		if (stored != null) {
			all.addAll(stored);
		}
		return all;
	}

	public void clearExceptions() {
		exceptionEvents.clear();
		// Clears both stores, local and shared.
		HazelcastSingleton.get().getMap(APP_EXCEPTIONS_MAP).remove(appId);
	}

	public void clearAppCheckpoint() {
		checkpointBuilder.clear();
	}

	/**
	 * Passes the appId parameter on, not this context's own id.
	 */
	public void initAppCheckpoint(UUID appId, long commandTimestamp) {
		checkpointBuilder.init(appId, commandTimestamp);
	}

	public void addToAppCheckpoint(NodeCheckpoint nodeCheckpoint) {
		checkpointBuilder.add(nodeCheckpoint);
	}

	public ApplicationCheckpoint renderAppCheckpoint() {
		return checkpointBuilder.render();
	}

	/**
	 * Whether the application is started again once its redeployment ends (it was running, or
	 * is being resumed).
	 */
	public boolean isRestartWhenDeployed() {
		return restartWhenDeployed;
	}

	public void setRestartWhenDeployed(boolean restart) {
		this.restartWhenDeployed = restart;
	}

	/**
	 * The API request that waits for this application's next final status.
	 */
	public UUID getPendingRequest() {
		return pendingRequest;
	}

	public void setPendingRequest(UUID requestId) {
		this.pendingRequest = requestId;
	}

	public void resetSoftResumeCount() {
		softResumeCount = 0;
	}

	/** Counts one more automatic resume; false once the retries allowed are used up. */
	public boolean takeSoftResume(int retries) {
		// E.g. with retries 3 the first three calls return true and the fourth returns false until
		// resetSoftResumeCount.
		if (softResumeCount >= retries) {
			return false;
		}
		softResumeCount++;
		return true;
	}

	@Override
	public String toString() {
		// Shows the ids of the servers the app is placed on.
		return "AppContext " + appName + " (" + appId + ") " + currentStatus + " on " + deployment.keySet();
	}
}
