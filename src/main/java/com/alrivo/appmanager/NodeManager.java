/*
 * Carries out the app manager's per-application commands on each node. The commands arrive as
 * Command objects through a Hazelcast executor and land in receive. One NodeManager per deployed
 * application lives in a static map; receive creates it on DEPLOY, runs the commands for it one at
 * a time under its monitor, and dispatches them to handle. Commands that travel through the
 * components (flush, checkpoints, data validation) open a round keyed by answer and timestamp.
 * Components report back through notifyComponentProcessedCommand and the other public callbacks,
 * and the last report sends one confirmation with the gathered payload. Every answer and error
 * goes to the app manager on the event queue.
 */
package com.alrivo.appmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.appmanager.checkpoint.CheckpointProgressMonitor;
import com.alrivo.appmanager.event.Event.EventAction;
import com.alrivo.appmanager.event.NodeEvent;
import com.alrivo.exceptionhandling.ExceptionType;
import com.alrivo.historicalcache.BaseCache;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.metering.tasks.ConsumptionTask;
import com.alrivo.proc.events.commands.CheckpointCommandEvent;
import com.alrivo.proc.events.commands.DataValidationEvent;
import com.alrivo.proc.events.commands.FlushCommandEvent;
import com.alrivo.proc.events.commands.QuiesceCheckpointCommandEvent;
import com.alrivo.proc.events.commands.TaldadexCommandEvent;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.NodeCheckpoint;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.Source;
import com.alrivo.runtime.components.Stream;
import com.alrivo.runtime.containers.DataValidationWrapper;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.ser.KryoSingleton;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

/**
 * The node side of the app manager for one application: it carries out the commands the app
 * manager sends for the application on this node, keeps what is deployed and running here, and
 * answers through the EventQueueManager.
 */
public class NodeManager {
	private static final Logger logger = LogManager.getLogger(NodeManager.class);

	/**
	 * Keys read from a Command's params map: the epoch number, the list of flow ids to deploy, the
	 * start step name and the command timestamp.
	 */
	public static final String EPOCH_NUMBER = "EPOCH_NUMBER";
	public static final String FLOW_IDS = "FLOW_IDS";
	public static final String START_STEP = "START_STEP";
	public static final String COMMAND_TIMESTAMP = "COMMAND_TIMESTAMP";
	/**
	 * Name of the Hazelcast executor service that carries commands to members.
	 */
	private static final String COMMAND_EXECUTOR = "#AppManagerCommands";

	/**
	 * This node's managers, one per application; an entry exists from DEPLOY until UNDEPLOY or
	 * unregisterNode.
	 */
	private static final Map<UUID, NodeManager> managers = new ConcurrentHashMap<>();

	/**
	 * One command of the app manager for one application, run on the target node.
	 */
	public static class Command implements RemoteCall<Void> {
		private static final long serialVersionUID = 4417402983510273637L;

		final UUID appId;
		final String appName;
		final ActionType action;
		final Map<String, Object> params;

		public Command(UUID appId, String appName, ActionType action, Map<String, Object> params) {
			this.appId = appId;
			this.appName = appName;
			this.action = action;
			this.params = params;
		}

		@Override
		public Void call() throws Exception {
			// send submits the command to a member, and this call then runs receive there, on the
			// receiving member.
			NodeManager.receive(this);
			return null;
		}

		@Override
		public String toString() {
			return action + " of " + appName + " " + params;
		}
	}

	private final UUID appId;
	private final String appName;
	/**
	 * Ids from FLOW_IDS, or the app id alone; runtimeFlows holds the Flow objects actually built
	 * from them.
	 */
	private final List<UUID> deployedFlows = new ArrayList<>();
	private final List<Flow> runtimeFlows = new ArrayList<>();
	private final List<ConsumptionTask> consumptionTasks = new ArrayList<>();
	private boolean cachesStarted;
	private boolean running;
	private boolean sourcesRunning;
	private boolean sourcesPaused;
	private long epochNumber;
	/**
	 * Open command rounds: the key is the answer action, '@' and the command timestamp, and the
	 * value is the set of component ids that have yet to report.
	 */
	private final Map<String, Set<UUID>> awaitedComponents = new ConcurrentHashMap<>();
	/**
	 * Checkpoints and position texts that components hand in during a checkpoint round;
	 * checkpoint() drains them.
	 */
	private final Map<UUID, ComponentCheckpoint> pendingCheckpoints = new ConcurrentHashMap<>();
	private final List<String> positionSummaries = Collections.synchronizedList(new ArrayList<>());
	private final List<DataValidationWrapper> validationData = Collections.synchronizedList(new ArrayList<>());

	private NodeManager(UUID appId, String appName) {
		this.appId = appId;
		this.appName = appName;
	}

	/**
	 * Makes this server a managed node of the app manager: its member carries its server id, and
	 * the id joins the cluster-wide set of managed nodes.
	 */
	public static void registerNode(UUID serverId) {
		HazelcastInstance hz = HazelcastSingleton.get();
		// The attribute is set before the id joins the set, so when NODE_ADDED fires,
		// AppManagerServerLocation can already map the id to this member.
		hz.getCluster().getLocalMember().setStringAttribute(AppManagerServerLocation.SERVER_ID_ATTRIBUTE,
				serverId.getUUIDString());
		hz.<UUID>getSet(EventQueueManager.MANAGED_NODES).add(serverId);
	}

	public static void unregisterNode(UUID serverId) {
		// Each manager is closed under its own lock, so no command runs against it meanwhile; a
		// failing close is logged and the remaining managers still close.
		for (NodeManager manager : managers.values()) {
			synchronized (manager) {
				try {
					manager.closeFlows();
				} catch (Exception e) {
					logger.warn("Closing the flows of {} failed: {}", manager.appName, e.getMessage());
				}
			}
		}
		managers.clear();
		try {
			// Once the id is gone from the set, this member leaving later raises no NODE_DELETED,
			// since memberRemoved reports only the ids it removes itself.
			HazelcastSingleton.get().<UUID>getSet(EventQueueManager.MANAGED_NODES).remove(serverId);
		} catch (RuntimeException e) {
			logger.debug("Leaving the managed nodes failed: {}", e.getMessage());
		}
	}

	static void send(Member member, Command command) {
		// The returned future is not kept; the node answers through the event queue instead.
		HazelcastSingleton.get().getExecutorService(COMMAND_EXECUTOR).submitToMember(command, member);
	}

	/**
	 * The NodeManager of the application on this node, or null when it is not deployed here.
	 */
	public static NodeManager get(UUID appId) {
		return managers.get(appId);
	}

	static void receive(Command command) {
		NodeManager manager = managers.get(command.appId);
		if (manager == null) {
			// Only DEPLOY may create a manager; the throw-away managers below answer without
			// entering the map.
			if (command.action != ActionType.DEPLOY) {
				logger.debug("{} ignored: the application is not deployed on this node", command);
				if (command.action == ActionType.START) {
					// Answers NODE_ERROR: the application is not deployed or not running here.
					new NodeManager(command.appId, command.appName).handle(command);
				} else if (command.action == ActionType.STOP || command.action == ActionType.APPROVE_QUIESCE) {
					// STOP and APPROVE_QUIESCE are answered as done, since nothing of the
					// application runs here; any other action gets no reply.
					new NodeManager(command.appId, command.appName).answer(command, answerTo(command));
				}
				return;
			}
			// computeIfAbsent keeps a single manager even when two DEPLOYs race.
			manager = managers.computeIfAbsent(command.appId, id -> new NodeManager(id, command.appName));
		}
		// Commands for one application run one at a time on this node.
		synchronized (manager) {
			manager.handle(command);
		}
	}

	private static EventAction answerTo(Command command) {
		switch (command.action) {
		case STOP:
			return EventAction.NODE_APP_STOPPED;
		case APPROVE_QUIESCE:
			return EventAction.NODE_APP_QUIESCE_APPROVED;
		default:
			return null;
		}
	}

	private void handle(Command command) {
		// The epoch changes only when the command carries a numeric one; ts falls back to 0 when
		// the timestamp is absent.
		Object epoch = command.params.get(EPOCH_NUMBER);
		if (epoch instanceof Number) {
			epochNumber = ((Number) epoch).longValue();
		}
		long ts = command.params.get(COMMAND_TIMESTAMP) instanceof Number
				? ((Number) command.params.get(COMMAND_TIMESTAMP)).longValue() : 0L;
		try {
			switch (command.action) {
			case DEPLOY:
				deploy(command.params);
				answer(command, EventAction.NODE_APP_DEPLOYED);
				break;
			// UNDEPLOY, STOP_CACHES, CANCEL_OP and the two pause actions send no answer.
			case UNDEPLOY:
				undeploy();
				break;
			case START:
				// With START_STEP absent, String.valueOf gives "null", which matches neither step
				// name, so a full start runs.
				answer(command, start(String.valueOf(command.params.get(START_STEP)), command.params));
				break;
			case STOP:
				stop();
				answer(command, EventAction.NODE_APP_STOPPED);
				break;
			case STOP_CACHES:
				stopCaches();
				break;
			case CANCEL_OP:
				cancelOperation();
				break;
			case PAUSE_SOURCES:
				// The flag is set first because pauseSources reads it to choose between pausing
				// and resuming.
				sourcesPaused = true;
				pauseSources();
				break;
			case UNPAUSE_SOURCES:
				sourcesPaused = false;
				pauseSources();
				break;
			case APPROVE_QUIESCE:
				try {
					approveQuiesce();
					answer(command, EventAction.NODE_APP_QUIESCE_APPROVED);
				} catch (DisapproveQuiesceException e) {
					// A refusal is reported as its own event carrying the reason, not as
					// NODE_ERROR.
					sendNodeEvent(EventAction.NODE_APP_QUIESCE_DISAPPROVED, exception(ExceptionType.UnknownException, command.action, e.getMessage()));
				}
				break;
			case QUIESCE_FLUSH:
				quiesceFlush();
				runThroughComponents(EventAction.NODE_APP_QUIESCE_FLUSHED, ts, new FlushCommandEvent(appId, ts, command.params));
				break;
			case QUIESCE_CHECKPOINT:
				// Leftovers of an earlier round are dropped before the new round starts.
				pendingCheckpoints.clear();
				positionSummaries.clear();
				runThroughComponents(EventAction.NODE_APP_QUIESCE_CHECKPOINTED, ts,
						new QuiesceCheckpointCommandEvent(appId, ts));
				break;
			case CHECKPOINT:
				pendingCheckpoints.clear();
				positionSummaries.clear();
				for (Flow flow : runtimeFlows) {
					if (flow.getCheckpointProgressMonitor() != null) {
						// Monitors learn of the checkpoint before any component performs it.
						flow.getCheckpointProgressMonitor().notifyCheckpointStart();
					}
				}
				runThroughComponents(EventAction.NODE_APP_CHECKPOINTED, ts, new CheckpointCommandEvent(appId, ts));
				break;
			case START_DATAVALIDATION:
				validationData.clear();
				runThroughComponents(EventAction.NODE_APP_DATAVALIDATED, ts, new DataValidationEvent(appId, ts));
				break;
			case CRASH:
				stop();
				break;
			default:
				logger.info("{} has nothing to do on this node", command);
			}
		} catch (Exception e) {
			// Any failure in a step turns into one NODE_ERROR naming the server, the action and
			// the application.
			logger.warn("{} failed on this node: {}", command, e.getMessage(), e);
			sendNodeEvent(EventAction.NODE_ERROR, exception(ExceptionType.UnknownException, command.action,
					"Server " + BaseServer.getServerName() + " failed to " + command.action + " " + appName + ": "
							+ e.getMessage()));
		}
	}

	private void deploy(Map<String, Object> params) throws Exception {
		// A redeploy first closes what the previous deploy built.
		closeFlows();
		Object flows = params.get(FLOW_IDS);
		deployedFlows.clear();
		if (flows instanceof List) {
			for (Object o : (List<?>) flows) {
				deployedFlows.add((UUID) o);
			}
		} else {
			// Without a FLOW_IDS list, the application itself is the only flow.
			deployedFlows.add(appId);
		}
		// When the list holds the app id, only the application flow is built; otherwise each
		// listed flow is. For example, FLOW_IDS [app, x] builds one Flow, and [x, y] builds two.
		for (UUID id : deployedFlows.contains(appId) ? Collections.singletonList(appId) : deployedFlows) {
			Flow flow = new Flow(FlowUtil.getFlow(id), BaseServer.getBaseServer());
			runtimeFlows.add(flow);
			flow.setNodeManager(this);
			if (flow.isRecoveryEnabled()) {
				// Only flows with recovery enabled get a checkpoint monitor; closeFlows undeploys
				// it.
				flow.setCheckpointProgressMonitor(new CheckpointProgressMonitor(flow, localServerId()));
			}
			// One consumption task per flow returned by getAllFlows; start and stop start and stop
			// them with the flows.
			for (Flow f : flow.getAllFlows()) {
				consumptionTasks.add(new ConsumptionTask(f));
			}
		}
		cachesStarted = true;
		logger.info("Application {} deployed on this node: flows {}", appName, deployedFlows);
	}

	private void undeploy() throws Exception {
		stop();
		closeFlows();
		cachesStarted = false;
		deployedFlows.clear();
		// With the entry removed, later non-DEPLOY commands for this application are handled as
		// for one that is not deployed.
		managers.remove(appId);
		logger.info("Application {} undeployed from this node", appName);
	}

	private EventAction start(String step, Map<String, Object> params) throws Exception {
		// The two named steps need a prior full start that set running; any other step value
		// performs the full start.
		if (Status.VERIFYING_STARTING.name().equals(step)) {
			if (!running) {
				throw new IllegalStateException("the application's flows are not running");
			}
			return EventAction.NODE_APP_START_VERIFIED;
		}
		if (Status.STARTING_SOURCES.name().equals(step)) {
			if (!running) {
				throw new IllegalStateException("the application's flows are not running");
			}
			for (Flow flow : runtimeFlows) {
				flow.startSources();
			}
			sourcesRunning = true;
			sourcesPaused = false;
			return EventAction.NODE_APP_SOURCES_STARTED;
		}
		// A full start needs a prior DEPLOY, so a manager made only to answer has no flows and
		// fails here.
		if (deployedFlows.isEmpty()) {
			throw new IllegalStateException("the application is not deployed");
		}
		for (Flow flow : runtimeFlows) {
			flow.start();
		}
		for (ConsumptionTask task : consumptionTasks) {
			task.start();
		}
		running = true;
		return EventAction.NODE_APP_STARTED;
	}

	private void stop() throws Exception {
		for (Flow flow : runtimeFlows) {
			flow.stop();
		}
		for (ConsumptionTask task : consumptionTasks) {
			task.stop();
		}
		// sourcesPaused is left as it was.
		sourcesRunning = false;
		running = false;
	}

	private void closeFlows() throws Exception {
		// Every flow is closed even when one fails; the first failure is rethrown only after all
		// are closed and the lists are cleared.
		Exception first = null;
		for (Flow flow : runtimeFlows) {
			if (flow.getCheckpointProgressMonitor() != null) {
				flow.getCheckpointProgressMonitor().undeploy();
				flow.setCheckpointProgressMonitor(null);
			}
			try {
				flow.close();
			} catch (Exception e) {
				first = first == null ? e : first;
			}
		}
		runtimeFlows.clear();
		// run is called on each consumption task before the list is emptied.
		for (ConsumptionTask task : consumptionTasks) {
			task.run();
		}
		consumptionTasks.clear();
		if (first != null) {
			throw first;
		}
	}

	private void stopCaches() {
		cachesStarted = false;
	}

	private void cancelOperation() {
		awaitedComponents.clear();
	}

	private void approveQuiesce() throws DisapproveQuiesceException {
		// Approval checks only that the application runs on this node.
		if (!running) {
			throw new DisapproveQuiesceException("Application " + appName + " is not running on this node");
		}
	}

	private void quiesceFlush() {
		sourcesRunning = false;
	}

	/**
	 * Stops the reading of the application's sources on this node while sourcesPaused, each once
	 * what it read last is sent on, or lets them read again.
	 */
	private void pauseSources() {
		List<Source> sources = new ArrayList<>();
		for (Flow flow : runtimeFlows) {
			collect(flow, ConcurrentHashMap.newKeySet(), sources);
		}
		for (Source source : sources) {
			source.pauseReading(sourcesPaused);
		}
	}

	/**
	 * Sends the command down the application's flows from their sources. Each component that it
	 * reaches performs it and reports back; once every component on this node has, the app
	 * manager gets the node's answer. With no component here, the answer goes at once.
	 */
	private void runThroughComponents(EventAction answer, long ts, TaldadexCommandEvent command) throws Exception {
		// awaited collects every reachable component, and sources collects the sources that start
		// the command.
		Set<UUID> awaited = ConcurrentHashMap.newKeySet();
		List<Source> sources = new ArrayList<>();
		for (Flow flow : runtimeFlows) {
			collect(flow, awaited, sources);
		}
		String key = answer + "@" + ts;
		// An application with components but no sources also confirms at once, since nothing would
		// carry the command.
		if (awaited.isEmpty() || sources.isEmpty()) {
			confirmRound(answer, ts);
			return;
		}
		// The round is registered before any source gets the command, so a component that reports
		// at once finds it. For example, two sources and one target give three awaited ids, and
		// the third report confirms.
		awaitedComponents.put(key, awaited);
		for (Source source : sources) {
			command.performCommand(source);
		}
	}

	/**
	 * The components that the command passes: all but streams, which hand it on, and caches, which
	 * no stream feeds.
	 */
	private static void collect(Flow flow, Set<UUID> awaited, List<Source> sources) {
		for (FlowComponent c : flow.getDeployedObjects()) {
			if (c instanceof Flow) {
				// Nested flows are walked recursively; the set removes duplicate ids.
				collect((Flow) c, awaited, sources);
			} else if (!(c instanceof Stream) && !(c instanceof BaseCache)) {
				awaited.add(c.getMetaID());
				if (c instanceof Source) {
					sources.add((Source) c);
				}
			}
		}
	}

	private void confirmRound(EventAction answer, long ts) {
		switch (answer) {
		case NODE_APP_CHECKPOINTED:
		case NODE_APP_QUIESCE_CHECKPOINTED:
			// Both checkpoint answers carry the drained node checkpoint, data validation carries
			// the gathered data serialized by Kryo, and all other answers carry nothing.
			confirm(answer, ts, checkpoint(ts));
			break;
		case NODE_APP_DATAVALIDATED:
			confirm(answer, ts, KryoSingleton.write(validationData(), false));
			break;
		default:
			confirm(answer, ts, null);
		}
	}

	private NodeCheckpoint checkpoint(long commandTimestamp) {
		List<String> summaries;
		// Copy and clear happen under the list's lock, so a summary added meanwhile is not dropped
		// between the two.
		synchronized (positionSummaries) {
			summaries = new ArrayList<>(positionSummaries);
			positionSummaries.clear();
		}
		List<ComponentCheckpoint> checkpoints = new ArrayList<>(pendingCheckpoints.values());
		pendingCheckpoints.clear();
		// For example, summaries a and b join as "a; b"; no summaries gives a null summary.
		String summary = summaries.isEmpty() ? null : String.join("; ", summaries);
		return new NodeCheckpoint(appId, commandTimestamp, localServerId(), null, checkpoints, summary);
	}

	private ArrayList<DataValidationWrapper> validationData() {
		synchronized (validationData) {
			ArrayList<DataValidationWrapper> data = new ArrayList<>(validationData);
			validationData.clear();
			return data;
		}
	}

	public boolean isWaitingOn(EventAction action, long commandTimestamp, UUID componentId) {
		// True only while that round is open and the component has not yet reported.
		Set<UUID> awaited = awaitedComponents.get(action + "@" + commandTimestamp);
		return awaited != null && awaited.contains(componentId);
	}

	/**
	 * Keeps the checkpoint a component took for the application checkpoint in progress.
	 */
	public void stashPendingCheckpoint(FlowComponent component, ComponentCheckpoint checkpoint) {
		if (checkpoint != null) {
			// Keyed by component id, so a second checkpoint from the same component replaces the
			// first.
			pendingCheckpoints.put(component.getMetaID(), checkpoint);
		}
	}

	public void addPositionSummaryText(String text) {
		if (text != null) {
			positionSummaries.add(text);
		}
	}

	public void storeValidationData(List<DataValidationWrapper> data) {
		if (data != null) {
			validationData.addAll(data);
		}
	}

	/**
	 * A component performed the command; the last one on this node sends the node's answer.
	 */
	public void notifyComponentProcessedCommand(long commandTimestamp, UUID componentId, EventAction action) {
		String key = action + "@" + commandTimestamp;
		Set<UUID> awaited = awaitedComponents.get(key);
		// Unknown rounds and repeated or unexpected reports are ignored, since remove answers
		// false for them.
		if (awaited == null || !awaited.remove(componentId)) {
			return;
		}
		// The two-argument remove lets only one caller close the round, and only while the key
		// still maps to this same set.
		if (awaited.isEmpty() && awaitedComponents.remove(key, awaited)) {
			confirmRound(action, commandTimestamp);
		}
	}

	/**
	 * Asks the app manager for an action on the whole application (a source reached its end or a
	 * flush asked for a quiesce).
	 */
	public void requestAppAction(ActionType action, Map<String, Object> params) {
		EventAction eventAction;
		// Only QUIESCE and STOP can be requested; any other action throws.
		switch (action) {
		case QUIESCE:
			eventAction = EventAction.IL_QUIESCE;
			break;
		case STOP:
			eventAction = EventAction.API_STOP;
			break;
		default:
			throw new IllegalArgumentException("Cannot request " + action + " for " + appName);
		}
		// The params are copied into a fresh map, so later changes by the caller do not reach the
		// queued event.
		EventQueueManager.get().sendNodeEvent(new NodeEvent(appId, eventAction,
				params == null ? new HashMap<>() : new HashMap<>(params), localServerId(), null, null));
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The epoch number of the last command for the application that carried one.
	 */
	public long getEpochNumber() {
		return epochNumber;
	}

	private void answer(Command command, EventAction action) {
		// A null action, which answerTo gives for any other command, sends nothing.
		if (action != null) {
			sendNodeEvent(action, null);
		}
	}

	/**
	 * A component of the application failed on this node: the app manager stops the application,
	 * which then stands in CRASH.
	 */
	public void componentFailed(ExceptionType type, String message) {
		sendNodeEvent(EventAction.NODE_ERROR, exception(type, ActionType.CRASH, message));
	}

	private ExceptionEvent exception(ExceptionType type, ActionType action, String message) {
		ExceptionEvent ex = new ExceptionEvent(appId, type, action);
		ex.setMessage(message);
		ex.appName = appName;
		// The error carries the epoch of the last command that had one.
		ex.epochNumber = epochNumber;
		return ex;
	}

	private void sendNodeEvent(EventAction action, ExceptionEvent ex) {
		EventQueueManager.get().sendNodeEvent(new NodeEvent(appId, action, null, localServerId(), ex, null));
	}

	private void confirm(EventAction action, long commandTimestamp, java.io.Serializable payload) {
		EventQueueManager.get().sendCommandConfirmationEvent(localServerId(), action, appId, commandTimestamp, payload);
	}

	private static UUID localServerId() {
		BaseServer server = BaseServer.getBaseServer();
		// Null when no BaseServer runs on this member, and events then carry no server id.
		return server == null ? null : server.getServerID();
	}
}
