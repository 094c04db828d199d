/*
 * Drives every managed application through a state machine on the server that leads the cluster. A
 * table maps each (status name, event action) pair to a handler. call() takes each queued event
 * and finds the AppContext, from memory or rebuilt from metadata. dispatch() records which event
 * started the operation, runs the handler, persists the returned status, and hands off to
 * afterTransition(). That step answers the waiting API caller, queues the next load-balance step,
 * cancels timers and replays deferred events. Contexts are written to a Hazelcast map so that a
 * new leader reloads them in lead(). One daemon scheduler thread polls for leadership and runs the
 * checkpoint, data-validation and auto-resume timers.
 */
package com.alrivo.appmanager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.appmanager.event.ApiCallEvent;
import com.alrivo.appmanager.event.AppManagerEvent;
import com.alrivo.appmanager.event.BatchNodeAddEvent;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.event.Event.EventAction;
import com.alrivo.appmanager.event.LoadBalanceEvent;
import com.alrivo.appmanager.event.MembershipEvent;
import com.alrivo.appmanager.event.NodeEvent;
import com.alrivo.appmanager.event.NodeEventCallback;
import com.alrivo.appmanager.handler.ActionHandler;
import com.alrivo.appmanager.handler.AddToDeferredActionHandler;
import com.alrivo.appmanager.handler.CancelCheckpointActionHandler;
import com.alrivo.appmanager.handler.CancelDeployingActionHandler;
import com.alrivo.appmanager.handler.CancelStartingOperationActionHandler;
import com.alrivo.appmanager.handler.DeployActionHandler;
import com.alrivo.appmanager.handler.DisapprovedQuiescingActionHandler;
import com.alrivo.appmanager.handler.DiscardCheckpointActionHandler;
import com.alrivo.appmanager.handler.ErrorApprovingQuiesceActionHandler;
import com.alrivo.appmanager.handler.ErrorRunningActionHandler;
import com.alrivo.appmanager.handler.IdempotentActionHandler;
import com.alrivo.appmanager.handler.InitiateCheckpointActionHandler;
import com.alrivo.appmanager.handler.InitiateDataValidationActionHandler;
import com.alrivo.appmanager.handler.LoadBalanceRunningActionHandler;
import com.alrivo.appmanager.handler.NESNodeUpdateActionHandler;
import com.alrivo.appmanager.handler.NoOpActionHandler;
import com.alrivo.appmanager.handler.NodeAddCrashActionHandler;
import com.alrivo.appmanager.handler.NodeAddDeployedActionHandler;
import com.alrivo.appmanager.handler.NodeAddRunningActionHandler;
import com.alrivo.appmanager.handler.NodeDeleteApprovingQuiesceActionHandler;
import com.alrivo.appmanager.handler.NodeDeleteDeployedActionHandler;
import com.alrivo.appmanager.handler.NodeDeleteRunningActionHandler;
import com.alrivo.appmanager.handler.NodeDetailActionHandler;
import com.alrivo.appmanager.handler.NodeRemoveQuiescingStateActionHandler;
import com.alrivo.appmanager.handler.QuiesceActionHandler;
import com.alrivo.appmanager.handler.ResumeApiActionHandler;
import com.alrivo.appmanager.handler.SoftErrorApprovingQuiesceActionHandler;
import com.alrivo.appmanager.handler.SoftErrorDeployedActionHandler;
import com.alrivo.appmanager.handler.SoftErrorDeployingActionHandler;
import com.alrivo.appmanager.handler.SoftErrorRunningActionHandler;
import com.alrivo.appmanager.handler.SoftErrorStoppingActionHandler;
import com.alrivo.appmanager.handler.StartActionHandler;
import com.alrivo.appmanager.handler.StopActionHandler;
import com.alrivo.appmanager.handler.UnDeployActionHandler;
import com.alrivo.appmanager.handler.WaitAppFailedStoppingActionHandler;
import com.alrivo.appmanager.handler.WaitAppStartingActionHandler;
import com.alrivo.appmanager.handler.WaitAppStartingSourcesActionHandler;
import com.alrivo.appmanager.handler.WaitAppStoppingActionHandler;
import com.alrivo.appmanager.handler.WaitAppVerifyingStartingActionHandler;
import com.alrivo.appmanager.handler.WaitApprovingQuiesceActionHandler;
import com.alrivo.appmanager.handler.WaitCheckpointingActionHandler;
import com.alrivo.appmanager.handler.WaitDataValidationActionHandler;
import com.alrivo.appmanager.handler.WaitDeployingActionHandler;
import com.alrivo.appmanager.handler.WaitQuiescingCheckpointingActionHandler;
import com.alrivo.appmanager.handler.WaitQuiescingFlushingActionHandler;
import com.alrivo.appmanager.handler.WaitResponseBaseActionHandler;
import com.alrivo.appmanager.healthsystem.ClusterHealthManager;
import com.alrivo.appmanager.healthsystem.HealthSystem;
import com.alrivo.appmanager.healthsystem.event.AppHealthEvent;
import com.alrivo.appmanager.healthsystem.event.NodeHealthEvent;
import com.alrivo.exception.Warning;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metering.tasks.MeteringTask;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.exceptionhandling.ExceptionType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.StatusInfo.Status;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;

/**
 * The application manager. Every server runs one; the one on the oldest server member leads:
 * it takes the app manager events off the cluster queue one at a time, moves each application
 * through its states with the action handler bound to (state, event), persists the status and
 * answers the API callers. It also runs the checkpoint and data-validation timers and the
 * health system.
 */
public class AppManager implements NodeEventCallback {
	private static final Logger logger = LogManager.getLogger(AppManager.class);

	/**
	 * Name of the Hazelcast map that holds each managed application's AppContext by id; store()
	 * writes to it after every handled event and lead() reloads from it on takeover.
	 */
	public static final String MANAGED_APPLICATIONS = "#AppManagerManagedApplications";
	/**
	 * Read once from a system property and defaulting to 120000 ms; changeApplicationState's
	 * Warning reports it in whole seconds, so the default reads "120 seconds".
	 */
	private static final long RESPONSE_TIMEOUT_MS = Long.getLong("taldadex.appmanager.responseTimeoutMs", 120000L);
	/**
	 * Fallback data-validation period in seconds, used when the flow's own interval is zero or
	 * negative.
	 */
	private static final long DATA_VALIDATION_INTERVAL_SEC = 60;

	/**
	 * Set in lead() and cleared in stop() only if it still points at this instance; volatile
	 * because countAppsOn reads it without holding any lock.
	 */
	private static volatile AppManager leader;

	/**
	 * Rows are keyed by state.toString() in bind() but looked up by name() in stateOf(), so both
	 * must give the same text for a Status or the row is never found.
	 */
	private final Map<String, Map<EventAction, ActionHandler>> table = new HashMap<>();
	/**
	 * Concurrent map because countAppsOn and the timer tasks read it from threads other than the
	 * one handling events.
	 */
	private final Map<UUID, AppContext> contexts = new ConcurrentHashMap<>();
	/**
	 * Each of the three timer maps holds at most one future per application; scheduling again
	 * replaces the entry and cancels the old future.
	 */
	private final Map<UUID, ScheduledFuture<?>> checkpoints = new ConcurrentHashMap<>();
	private final Map<UUID, ScheduledFuture<?>> dataValidations = new ConcurrentHashMap<>();
	private final Map<UUID, ScheduledFuture<?>> autoResumes = new ConcurrentHashMap<>();
	/**
	 * dispatch() compares noOp and deferred by identity to tell that an event does not start a new
	 * operation.
	 */
	private final ActionHandler noOp = new NoOpActionHandler();
	private final ActionHandler deferred = new AddToDeferredActionHandler();
	private final ActionHandler idempotent = new IdempotentActionHandler();
	/**
	 * A single thread runs the leadership poll and every timer task, so these run one at a time;
	 * it is a daemon so it does not keep the JVM alive.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
		Thread t = new Thread(r, "AppManagerTimers");
		t.setDaemon(true);
		return t;
	});
	private final UUID serverId;
	/**
	 * Both flags are read by the polling task without the instance lock, hence volatile.
	 */
	private volatile boolean leading;
	private volatile boolean stopped;
	private HealthSystem healthSystem;
	private MeteringTask meteringTask;

	/**
	 * Actions that a caller or the load balancer starts: unbound() postpones, accepts or refuses
	 * them, and initiates() counts them as the start of a new operation.
	 */
	private static final Set<EventAction> API_ACTIONS = EnumSet.of(EventAction.API_DEPLOY, EventAction.API_START,
			EventAction.API_STOP, EventAction.API_UNDEPLOY, EventAction.API_QUIESCE, EventAction.API_RESUME,
			EventAction.IL_QUIESCE, EventAction.SOFT_DEPLOY, EventAction.SOFT_RESUME, EventAction.LOAD_BALANCE_STOP,
			EventAction.LOAD_BALANCE_UNDEPLOY, EventAction.LOAD_BALANCE_DEPLOY, EventAction.LOAD_BALANCE_START);

	public AppManager(UUID serverId) {
		this.serverId = serverId;
		buildTable();
	}

	/**
	 * A later bind of the same state and action replaces the earlier handler, so the order of
	 * calls in buildTable matters wherever pairs overlap.
	 */
	private void bind(Object state, ActionHandler handler, EventAction... actions) {
		Map<EventAction, ActionHandler> row = table.computeIfAbsent(state.toString(), k -> new HashMap<>());
		for (EventAction action : actions) {
			row.put(action, handler);
		}
	}

	private void bind(Status[] states, ActionHandler handler, EventAction... actions) {
		for (Status state : states) {
			bind(state, handler, actions);
		}
	}

	/**
	 * Any (status, action) pair not bound here falls through to unbound() at dispatch time.
	 */
	private void buildTable() {
		Status[] running = { Status.RUNNING, Status.RUNNING_UNTIL_END, Status.RUNNING_UNTIL_QUIESCE };
		Status[] deployedFinal = { Status.DEPLOYED, Status.STOPPED, Status.QUIESCED, Status.COMPLETED };
		Status[] failed = { Status.CRASH, Status.HALT };
		Status starting = Status.STARTING;
		Status verifying = Status.VERIFYING_STARTING;
		Status sources = Status.STARTING_SOURCES;

		ActionHandler deploy = new DeployActionHandler();
		ActionHandler undeploy = new UnDeployActionHandler();
		ActionHandler start = new StartActionHandler();
		ActionHandler stop = new StopActionHandler();

		// NOT_ENOUGH_SERVERS retries the deploy on API and soft deploys, but not on a load-balance
		// deploy, and sends NODE_ADDED to its own handler.
		bind(new Status[] { Status.CREATED, Status.DEPLOY_FAILED }, deploy, EventAction.API_DEPLOY,
				EventAction.SOFT_DEPLOY, EventAction.LOAD_BALANCE_DEPLOY);
		bind(Status.NOT_ENOUGH_SERVERS, deploy, EventAction.API_DEPLOY, EventAction.SOFT_DEPLOY);
		bind(Status.NOT_ENOUGH_SERVERS, new NESNodeUpdateActionHandler(), EventAction.NODE_ADDED);
		bind(new Status[] { Status.NOT_ENOUGH_SERVERS, Status.DEPLOY_FAILED, Status.LOAD_BALANCE_STOPPED,
				Status.LOAD_BALANCE_DEPLOYED }, undeploy, EventAction.API_UNDEPLOY, EventAction.LOAD_BALANCE_UNDEPLOY);

		// While deploying, node replies, node errors and node loss go to the waiting handler, an
		// API undeploy cancels the deploy, and soft errors have their own handler.
		bind(Status.DEPLOYING, new WaitDeployingActionHandler(), EventAction.NODE_APP_DEPLOYED, EventAction.NODE_ERROR,
				EventAction.NODE_HALT_ERROR, EventAction.NODE_DELETED);
		bind(Status.DEPLOYING, new CancelDeployingActionHandler(), EventAction.API_UNDEPLOY);
		bind(Status.DEPLOYING, new SoftErrorDeployingActionHandler(), EventAction.SOFT_ERROR, EventAction.SOFT_HALT_ERROR);

		// The resting states accept start, undeploy and membership changes; only DEPLOYED has a
		// soft-error handler.
		bind(deployedFinal, start, EventAction.API_START);
		bind(Status.LOAD_BALANCE_DEPLOYED, start, EventAction.API_START, EventAction.LOAD_BALANCE_START);
		bind(deployedFinal, undeploy, EventAction.API_UNDEPLOY, EventAction.LOAD_BALANCE_UNDEPLOY);
		bind(deployedFinal, new NodeAddDeployedActionHandler(), EventAction.NODE_ADDED);
		bind(deployedFinal, new NodeDeleteDeployedActionHandler(), EventAction.NODE_DELETED);
		bind(Status.DEPLOYED, new SoftErrorDeployedActionHandler(), EventAction.SOFT_ERROR, EventAction.SOFT_HALT_ERROR);

		// CRASH and HALT can be resumed, undeployed or reacted to when a node joins.
		bind(failed, new ResumeApiActionHandler(), EventAction.API_RESUME, EventAction.SOFT_RESUME);
		bind(failed, undeploy, EventAction.API_UNDEPLOY, EventAction.LOAD_BALANCE_UNDEPLOY);
		bind(failed, new NodeAddCrashActionHandler(), EventAction.NODE_ADDED);

		// One shared handler cancels any of the four start phases on a node error or an API stop.
		ActionHandler cancelStarting = new CancelStartingOperationActionHandler();
		for (Status phase : new Status[] { starting, verifying, sources, Status.RECOVERING_SOURCES }) {
			bind(phase, cancelStarting, EventAction.NODE_ERROR, EventAction.NODE_HALT_ERROR, EventAction.API_STOP);
		}
		bind(starting, new WaitAppStartingActionHandler(), EventAction.NODE_APP_STARTED, EventAction.NODE_DELETED);
		bind(verifying, new WaitAppVerifyingStartingActionHandler(), EventAction.NODE_APP_START_VERIFIED,
				EventAction.NODE_DELETED);
		ActionHandler waitSources = new WaitAppStartingSourcesActionHandler();
		bind(sources, waitSources, EventAction.NODE_APP_SOURCES_STARTED, EventAction.NODE_DELETED);
		bind(Status.RECOVERING_SOURCES, waitSources, EventAction.NODE_APP_SOURCES_STARTED, EventAction.NODE_DELETED);
		ActionHandler detail = new NodeDetailActionHandler();
		bind(sources, detail, EventAction.NODE_APP_RECOVERING_COMPONENT);
		bind(Status.RECOVERING_SOURCES, detail, EventAction.NODE_APP_RECOVERING_COMPONENT);

		// The three running variants share every binding below, including checkpoint and
		// data-validation initiation and replies.
		bind(running, stop, EventAction.API_STOP);
		bind(running, new QuiesceActionHandler(), EventAction.API_QUIESCE, EventAction.IL_QUIESCE);
		bind(running, new ErrorRunningActionHandler(), EventAction.NODE_ERROR, EventAction.NODE_HALT_ERROR);
		bind(running, new SoftErrorRunningActionHandler(), EventAction.SOFT_ERROR, EventAction.SOFT_HALT_ERROR);
		bind(running, new NodeAddRunningActionHandler(), EventAction.NODE_ADDED);
		bind(running, new NodeDeleteRunningActionHandler(), EventAction.NODE_DELETED);
		bind(running, new LoadBalanceRunningActionHandler(), EventAction.LOAD_BALANCE_STOP);
		bind(running, new InitiateCheckpointActionHandler(), EventAction.INITIATE_CHECKPOINT);
		bind(running, new WaitCheckpointingActionHandler(), EventAction.NODE_APP_CHECKPOINTED);
		bind(running, new InitiateDataValidationActionHandler(), EventAction.INITIATE_DATAVALIDATION);
		bind(running, new CancelCheckpointActionHandler(), EventAction.NODE_APP_CHECKPOINT_CANCELLED);
		bind(running, new DiscardCheckpointActionHandler(), EventAction.NODE_APP_CHECKPOINT_DISCARDED);
		bind(running, WaitDataValidationActionHandler.get(), EventAction.NODE_APP_DATAVALIDATED);

		// While quiesce approval is pending, approval, disapproval, errors, node loss and an API
		// stop each have their own handler.
		bind(Status.APPROVING_QUIESCE, new WaitApprovingQuiesceActionHandler(), EventAction.NODE_APP_QUIESCE_APPROVED);
		bind(Status.APPROVING_QUIESCE, new DisapprovedQuiescingActionHandler(), EventAction.NODE_APP_QUIESCE_DISAPPROVED);
		bind(Status.APPROVING_QUIESCE, new ErrorApprovingQuiesceActionHandler(), EventAction.NODE_ERROR,
				EventAction.NODE_HALT_ERROR);
		bind(Status.APPROVING_QUIESCE, new SoftErrorApprovingQuiesceActionHandler(), EventAction.SOFT_ERROR,
				EventAction.SOFT_HALT_ERROR);
		bind(Status.APPROVING_QUIESCE, new NodeDeleteApprovingQuiesceActionHandler(), EventAction.NODE_DELETED);
		bind(Status.APPROVING_QUIESCE, stop, EventAction.API_STOP);

		// During quiescing, the flush and checkpoint replies advance the quiesce; node loss and
		// API stop are handled separately.
		bind(Status.QUIESCING, new WaitQuiescingFlushingActionHandler(), EventAction.NODE_APP_QUIESCE_FLUSHED);
		bind(Status.QUIESCING, new WaitQuiescingCheckpointingActionHandler(), EventAction.NODE_APP_QUIESCE_CHECKPOINTED);
		bind(Status.QUIESCING, new NodeRemoveQuiescingStateActionHandler(), EventAction.NODE_DELETED);
		bind(Status.QUIESCING, stop, EventAction.API_STOP);

		// STOPPING waits for stop replies or node loss; node errors and soft errors go to separate
		// handlers.
		bind(Status.STOPPING, new WaitAppStoppingActionHandler(), EventAction.NODE_APP_STOPPED, EventAction.NODE_DELETED);
		bind(Status.STOPPING, new WaitAppFailedStoppingActionHandler(), EventAction.NODE_ERROR,
				EventAction.NODE_HALT_ERROR);
		bind(Status.STOPPING, new SoftErrorStoppingActionHandler(), EventAction.SOFT_ERROR, EventAction.SOFT_HALT_ERROR);
	}

	/**
	 * The key dispatch() uses to pick the table row.
	 */
	private static String stateOf(AppContext ctx) {
		return ctx.getCurrentStatus().name();
	}

	/**
	 * The handler for an event the table does not bind: API actions are postponed while the
	 * application is between states, accepted without work when it is already where they lead,
	 * and refused otherwise; anything else is ignored (NODE_ADDED is postponed too).
	 */
	private ActionHandler unbound(AppContext ctx, Event event) {
		Status status = ctx.getCurrentStatus();
		EventAction action = event.getEventAction();
		// Example: API_STOP arriving while the status is STOPPED returns idempotent if STOPPED
		// counts as final, and deferred if it does not.
		boolean transitional = !status.isFinalState();
		if (action == EventAction.NODE_ADDED) {
			return transitional ? deferred : noOp;
		}
		if (!API_ACTIONS.contains(action)) {
			return noOp;
		}
		if (transitional) {
			return deferred;
		}
		if (alreadyThere(status, action)) {
			return idempotent;
		}
		// The handler throws only when run, so dispatch() reaches its Warning branch: it logs,
		// answers failure and stores the context with the status unchanged.
		return (appContext, e, nodes) -> {
			throw new Warning("Cannot " + actionName(action) + " application " + appContext.getAppName()
					+ " in state " + appContext.getCurrentStatus());
		};
	}

	/**
	 * Deploy counts as already done in any status other than CREATED, undeploy only in CREATED,
	 * and start or resume in any status equivalent to RUNNING.
	 */
	private static boolean alreadyThere(Status status, EventAction action) {
		switch (action) {
		case API_DEPLOY:
		case SOFT_DEPLOY:
			return status != Status.CREATED;
		case API_UNDEPLOY:
			return status == Status.CREATED;
		case API_START:
		case API_RESUME:
		case SOFT_RESUME:
			return status.isEquivalent(Status.RUNNING);
		case API_STOP:
			return status == Status.STOPPED || status == Status.DEPLOYED || status == Status.QUIESCED
					|| status == Status.COMPLETED;
		case API_QUIESCE:
			return status == Status.QUIESCED;
		default:
			return false;
		}
	}

	/**
	 * Drops everything up to and including the first underscore: API_UNDEPLOY gives "UNDEPLOY" and
	 * LOAD_BALANCE_STOP gives "BALANCE_STOP"; a name without an underscore is returned whole.
	 */
	private static String actionName(EventAction action) {
		String name = action.name();
		int i = name.indexOf('_');
		return i < 0 ? name : name.substring(i + 1);
	}

	/**
	 * Makes this server a managed node and watches for this member becoming the app manager
	 * leader.
	 */
	public void start() {
		NodeManager.registerNode(serverId);
		// Runs immediately and then every second. The checks on leading and stopped keep lead()
		// from being re-entered, and catching Throwable keeps one failure from ending the periodic
		// task, which a thrown exception would otherwise suppress.
		scheduler.scheduleWithFixedDelay(() -> {
			try {
				if (!leading && !stopped && isAppManagerLeader()) {
					lead();
				}
			} catch (Throwable e) {
				logger.error("Taking over the app manager failed", e);
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	/**
	 * Synchronized and rechecking leading, so two overlapping takeovers cannot both initialize.
	 */
	private synchronized void lead() throws Exception {
		if (leading) {
			return;
		}
		IMap<UUID, AppContext> stored = managedApplications();
		for (Map.Entry<UUID, AppContext> e : stored.entrySet()) {
			// putIfAbsent lets a context already in memory win over the shared copy.
			contexts.putIfAbsent(e.getKey(), e.getValue());
		}
		// A new health system is built on each takeover, and its load-balance data is initialized
		// before it starts.
		healthSystem = new HealthSystem();
		healthSystem.getClusterHealthManager().initLoadBalanceInfo();
		healthSystem.start();
		// leading becomes true before delivery starts, because call() drops every event while
		// leading is false.
		leader = this;
		leading = true;
		// Checkpoint timers are local to a scheduler, so they are re-armed here for each
		// application equivalent to RUNNING.
		for (AppContext ctx : contexts.values()) {
			if (ctx.getCurrentStatus().isEquivalent(Status.RUNNING)) {
				scheduleCheckpointIfNeeded(ctx.getAppId());
			}
		}
		EventQueueManager.get().startDelivery(this);
		// After the whole cluster restarted, the applications go back to the status they had.
		for (MetaInfo.Flow app : MetadataRepository.getINSTANCE().getAllApplications(WASecurityManager.get().getTOKEN())) {
			// Applications in the metadata but not managed, with a recorded status other than
			// CREATED, get a SOFT_DEPLOY with a time-based request id; dispatch() then restarts
			// them if their desired status is running.
			if (!contexts.containsKey(app.getUuid()) && app.flowStatus != null && app.flowStatus != Status.CREATED) {
				EventQueueManager.get().sendNodeEvent(new UUID(System.currentTimeMillis()), EventAction.SOFT_DEPLOY, app.getUuid());
			}
		}
		logger.info("This server leads the app manager: {} application(s) managed", contexts.size());
	}

	/**
	 * Starts the usage metering task on this server; it records the internal clusters' storage,
	 * the usage of the closed cycles and opens the next cycles on its schedule.
	 */
	public synchronized void startMeteringTask() {
		// The task is created once and reused; start() is called on every invocation.
		if (meteringTask == null) {
			meteringTask = new MeteringTask();
		}
		meteringTask.start();
	}

	public synchronized void stop() {
		// stopped is set first so the poll cannot take over again; shutdownNow() also drops all
		// pending checkpoint, validation and auto-resume timers.
		stopped = true;
		scheduler.shutdownNow();
		if (leading) {
			EventQueueManager.get().stopDelivery();
			if (healthSystem != null) {
				healthSystem.close();
				healthSystem.interrupt();
			}
			leading = false;
			if (leader == this) {
				leader = null;
			}
		}
		if (meteringTask != null) {
			meteringTask.stop();
		}
		// The node is unregistered last, after delivery and the health system have stopped.
		NodeManager.unregisterNode(serverId);
	}

	public boolean isAppManagerLeader() {
		// False when no member is named as app manager.
		Member member = AppManagerServerLocation.getAppManagerMember();
		return member != null && member.localMember();
	}

	public HealthSystem getHealthSystem() {
		return healthSystem;
	}

	public ClusterHealthManager getClusterHealthManager() {
		// Null until this server has led once.
		return healthSystem == null ? null : healthSystem.getClusterHealthManager();
	}

	private static IMap<UUID, AppContext> managedApplications() {
		return HazelcastSingleton.get().getMap(MANAGED_APPLICATIONS);
	}

	/**
	 * How many managed applications the leader has placed on the node.
	 */
	static int countAppsOn(UUID node) {
		// Reads the leader's contexts without the lock and returns 0 when no instance on this JVM
		// leads.
		AppManager m = leader;
		if (m == null) {
			return 0;
		}
		int n = 0;
		for (AppContext ctx : m.contexts.values()) {
			if (ctx.getNodesDeployedOn().contains(node)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Asks the app manager for the action on the application and waits for its answer.
	 */
	public ChangeApplicationStateResponse changeApplicationState(ActionType action, UUID appId,
			Map<String, Object> params, UUID requestId) throws Exception {
		EventAction eventAction;
		// Any action outside these seven raises a Warning before anything is queued.
		switch (action) {
		case DEPLOY:
			eventAction = EventAction.API_DEPLOY;
			break;
		case START:
			eventAction = EventAction.API_START;
			break;
		case STOP:
			eventAction = EventAction.API_STOP;
			break;
		case QUIESCE:
			eventAction = EventAction.API_QUIESCE;
			break;
		case UNDEPLOY:
			eventAction = EventAction.API_UNDEPLOY;
			break;
		case RESUME:
			eventAction = EventAction.API_RESUME;
			break;
		case STATUS:
			eventAction = EventAction.API_STATUS;
			break;
		default:
			throw new Warning("The app manager has no action " + action);
		}
		// A caller-supplied id is kept so the caller can match the answer; otherwise an id is
		// built from the current time.
		UUID request = requestId != null ? requestId : new UUID(System.currentTimeMillis());
		EventQueueManager queue = EventQueueManager.get();
		// params are copied into a new map, and null becomes an empty map, so the queued event
		// never holds the caller's map.
		queue.sendEvent(new ApiCallEvent(appId, eventAction, params == null ? new HashMap<>() : new HashMap<>(params),
				request));
		// Blocks for up to RESPONSE_TIMEOUT_MS; null means no answer arrived in time.
		ChangeApplicationStateResponse response = queue.awaitResponse(request, RESPONSE_TIMEOUT_MS);
		if (response == null) {
			throw new Warning("No answer from the app manager to " + action + " within " + RESPONSE_TIMEOUT_MS / 1000
					+ " seconds");
		}
		return response;
	}

	@Override
	public synchronized void call(Event event) {
		if (!leading) {
			return;
		}
		logger.debug("App manager event {}", event);
		// A membership or batch event is split into one MembershipEvent per member and sent to
		// every context. The values are copied so that contexts added during dispatch do not
		// disturb the loop. A joining member is first reported to the health system.
		if (event instanceof MembershipEvent || event instanceof BatchNodeAddEvent) {
			List<UUID> members = new ArrayList<>();
			if (event instanceof MembershipEvent) {
				members.add(((MembershipEvent) event).getMember());
			} else {
				members.addAll(((BatchNodeAddEvent) event).getMembers());
			}
			for (UUID member : members) {
				if (event.getEventAction() == EventAction.NODE_ADDED) {
					healthSystem.insertHealthEvent(new NodeHealthEvent(EventAction.NODE_ADDED, member));
				}
				for (AppContext ctx : new ArrayList<>(contexts.values())) {
					dispatch(ctx, new MembershipEvent(event.getEventAction(), member));
				}
			}
			return;
		}
		AppContext ctx = context(event.getFlowId());
		// An unknown application id answers an API caller with failure and drops any other event.
		if (ctx == null) {
			if (event instanceof ApiCallEvent) {
				respond(((ApiCallEvent) event).getRequestId(), ChangeApplicationStateResponse.RESULT.FAILURE,
						"No application with id " + event.getFlowId());
			}
			return;
		}
		// Status queries bypass the table and are answered straight from the context, with no
		// state change.
		if (event.getEventAction() == EventAction.API_STATUS) {
			ApiCallEvent api = (ApiCallEvent) event;
			EventQueueManager.get().sendResponse(new ApplicationStatusResponse(api.getRequestId(),
					ChangeApplicationStateResponse.RESULT.SUCCESS, null, ctx.getCurrentStatus(), ctx.getExceptionEvents(),
					ctx.getStatusDetail(), ctx.getDeploymentInfo()));
			return;
		}
		dispatch(ctx, event);
	}

	private AppContext context(UUID appId) {
		if (appId == null) {
			return null;
		}
		AppContext ctx = contexts.get(appId);
		if (ctx != null) {
			return ctx;
		}
		// A context missing from memory is rebuilt from metadata. It starts in CREATED, and a
		// stored status other than CREATED becomes the desired status. persist() then writes
		// CREATED, since the flow's recorded status differs. A read error returns null, so the
		// event is treated as being for an unknown application.
		try {
			MetaInfo.Flow flow = FlowUtil.getFlow(appId);
			if (flow == null) {
				return null;
			}
			MetaInfo.StatusInfo status = FlowUtil.getCurrentStatus(appId);
			Status stored = status == null ? Status.CREATED : status.getStatus();
			ctx = new AppContext(flow, Status.CREATED);
			if (stored != Status.CREATED) {
				ctx.setDesiredAppStatus(stored);
				persist(ctx, Status.CREATED);
			}
			contexts.put(appId, ctx);
			return ctx;
		} catch (Exception e) {
			logger.warn("Cannot read application {}: {}", appId, e.getMessage());
			return null;
		}
	}

	/**
	 * True for events that begin an operation rather than answer one in progress.
	 */
	private static boolean initiates(Event event) {
		return event instanceof ApiCallEvent || event instanceof LoadBalanceEvent || event instanceof AppManagerEvent
				|| event instanceof MembershipEvent || API_ACTIONS.contains(event.getEventAction())
				|| event.getEventAction() == EventAction.NODE_ERROR
				|| event.getEventAction() == EventAction.NODE_HALT_ERROR;
	}

	private void dispatch(AppContext ctx, Event event) {
		Map<EventAction, ActionHandler> row = table.get(stateOf(ctx));
		ActionHandler handler = row == null ? null : row.get(event.getEventAction());
		if (handler == null) {
			handler = unbound(ctx, event);
		}
		Status before = ctx.getCurrentStatus();
		// Handlers that only await replies, do nothing or defer must not replace the running event
		// or the pending request of the operation in progress.
		boolean waits = handler instanceof WaitResponseBaseActionHandler || handler == noOp || handler == deferred;
		if (!waits && initiates(event)) {
			// For an initiating event, an API call keeps its request id to be answered when a
			// final status is reached, and it clears any desired status left by context().
			ctx.setCurrentRunningEvent(event, event.getEventAction());
			if (event instanceof ApiCallEvent) {
				ctx.setPendingRequest(((ApiCallEvent) event).getRequestId());
				ctx.setDesiredAppStatus(null);
			}
			EventAction a = event.getEventAction();
			// Restart-after-deploy is set for a resume, for a node joining or leaving while
			// running, or for a soft deploy whose desired status is equivalent to RUNNING;
			// afterTransition() acts on it at DEPLOYED.
			ctx.setRestartWhenDeployed(a == EventAction.API_RESUME || a == EventAction.SOFT_RESUME
					|| ((a == EventAction.NODE_ADDED || a == EventAction.NODE_DELETED) && before.isEquivalent(Status.RUNNING))
					|| (a == EventAction.SOFT_DEPLOY && Status.RUNNING.isEquivalent(ctx.getDesiredAppStatus())));
		}
		Status next;
		try {
			// The managed node list is read fresh from Hazelcast for each event; a null result
			// keeps the status.
			next = handler.handle(ctx, event, managedNodes());
			if (next == null) {
				next = before;
			}
		} catch (Warning w) {
			logger.warn("{} of {} refused: {}", event.getEventAction(), ctx.getAppName(), w.getMessage());
			if (event instanceof ApiCallEvent) {
				respond(((ApiCallEvent) event).getRequestId(), ChangeApplicationStateResponse.RESULT.FAILURE,
						w.getMessage());
				if (((ApiCallEvent) event).getRequestId().equals(ctx.getPendingRequest())) {
					ctx.setPendingRequest(null);
				}
			}
			store(ctx);
			return;
		} catch (Throwable e) {
			crash(ctx, event, e);
			return;
		}
		// The order matters: the status is persisted first, then afterTransition may dispatch
		// nested events, and store() runs last so the shared copy reflects them.
		persist(ctx, next);
		afterTransition(ctx, before, next);
		store(ctx);
	}

	/**
	 * An error moves the application to CRASH: the nodes stop it, the waiting API caller gets the
	 * error, and a load-balance move in progress is reported to the health system.
	 */
	private void crash(AppContext ctx, Event event, Throwable e) {
		logger.error("{} of {} failed in state {}", event.getEventAction(), ctx.getAppName(), stateOf(ctx), e);
		// The ExceptionEvent carried by an OperationFailedException is used when present,
		// otherwise a generic CRASH event; a missing message falls back to the throwable's
		// toString().
		ExceptionEvent ex = e instanceof OperationFailedException && ((OperationFailedException) e).exceptionEvent != null
				? ((OperationFailedException) e).exceptionEvent
				: new ExceptionEvent(ctx.getAppId(), ExceptionType.UnknownException, ActionType.CRASH);
		if (ex.message == null) {
			ex.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		ctx.addExceptionEvent(ex);
		ctx.clearAllWaitingNodes();
		try {
			// A failure to tell the nodes is only logged, so the crash is still recorded and
			// answered.
			ctx.execute(ActionType.CRASH, false);
		} catch (RuntimeException e1) {
			logger.warn("Telling the nodes that {} crashed failed: {}", ctx.getAppName(), e1.getMessage());
		}
		unscheduleCheckpoint(ctx.getAppId());
		// Read before the status changes; a load-balance action in progress is reported to the
		// health system below.
		EventAction running = ctx.getCurrentRunningActionType();
		persist(ctx, Status.CRASH);
		// The operation's pending request is answered, or this API call's own request if none is
		// pending.
		UUID request = ctx.getPendingRequest();
		if (request == null && event instanceof ApiCallEvent) {
			request = ((ApiCallEvent) event).getRequestId();
		}
		if (request != null) {
			respond(request, ChangeApplicationStateResponse.RESULT.FAILURE, ex.message);
			ctx.setPendingRequest(null);
		}
		if (running != null && running.name().startsWith("LOAD_BALANCE") && healthSystem != null) {
			healthSystem.insertHealthEvent(new AppHealthEvent(EventAction.APP_LOAD_BALANCE_ERROR, serverId,
					ctx.getAppId(), e));
		}
		store(ctx);
		// CRASH ends the operation, so events postponed during it are replayed now.
		replayDeferred(ctx);
	}

	private void afterTransition(AppContext ctx, Status before, Status next) {
		// Only final states and the two load-balance pause states lead to any follow-up.
		if (!next.isFinalState() && next != Status.LOAD_BALANCE_STOPPED && next != Status.LOAD_BALANCE_DEPLOYED) {
			return;
		}
		EventAction running = ctx.getCurrentRunningActionType();
		// The restart is dispatched at once on this thread and returns early, so the pending
		// request stays open until the start completes.
		if (next == Status.DEPLOYED && ctx.isRestartWhenDeployed()) {
			ctx.setRestartWhenDeployed(false);
			dispatch(ctx, new Event(ctx.getAppId(), EventAction.API_START, null));
			return;
		}
		// The load-balance chain moves one step per queued event: STOPPED queues UNDEPLOY, an
		// undeploy that reaches CREATED queues DEPLOY, and DEPLOYED queues START.
		if (next == Status.LOAD_BALANCE_STOPPED) {
			EventQueueManager.get().sendLoadBalanceEvent(ctx.getAppId(), serverId, EventAction.LOAD_BALANCE_UNDEPLOY, null);
		} else if (next == Status.CREATED && running == EventAction.LOAD_BALANCE_UNDEPLOY) {
			EventQueueManager.get().sendLoadBalanceEvent(ctx.getAppId(), serverId, EventAction.LOAD_BALANCE_DEPLOY, null);
		} else if (next == Status.LOAD_BALANCE_DEPLOYED) {
			EventQueueManager.get().sendLoadBalanceEvent(ctx.getAppId(), serverId, EventAction.LOAD_BALANCE_START, null);
		}
		// Once a load-balance start reaches a running status, the load-balance desired status is
		// cleared; a failure is only logged.
		if (next.isEquivalent(Status.RUNNING) && running == EventAction.LOAD_BALANCE_START) {
			try {
				ctx.updateLoadBalanceDesiredStatus(null);
			} catch (Exception e) {
				logger.warn("Clearing the load-balance status of {} failed: {}", ctx.getAppName(), e.getMessage());
			}
		}
		// In these resting statuses no checkpoint or data validation may fire, so both timers are
		// cancelled.
		if (next == Status.CREATED || next == Status.STOPPED || next == Status.QUIESCED || next == Status.COMPLETED
				|| next == Status.CRASH || next == Status.HALT) {
			unscheduleCheckpoint(ctx.getAppId());
			ScheduledFuture<?> dv = dataValidations.remove(ctx.getAppId());
			if (dv != null) {
				dv.cancel(false);
			}
		}
		UUID request = ctx.getPendingRequest();
		if (request != null) {
			ctx.setPendingRequest(null);
			// CRASH, HALT and NOT_ENOUGH_SERVERS answer failure with the status in the message;
			// every other status answers success.
			boolean failed = next == Status.CRASH || next == Status.HALT || next == Status.NOT_ENOUGH_SERVERS;
			respond(request, failed ? ChangeApplicationStateResponse.RESULT.FAILURE
					: ChangeApplicationStateResponse.RESULT.SUCCESS,
					failed ? "Application " + ctx.getAppName() + " is " + next : null);
		}
		// Deferred events are replayed only on a real status change; otherwise they stay
		// postponed.
		if (next != before) {
			replayDeferred(ctx);
		}
	}

	private void replayDeferred(AppContext ctx) {
		// Each replayed event goes through dispatch() again and may be deferred anew.
		for (Event e : ctx.takeDeferredEvents()) {
			dispatch(ctx, e);
		}
	}

	private void respond(UUID requestId, ChangeApplicationStateResponse.RESULT result, String message) {
		EventQueueManager.get().sendResponse(new ChangeApplicationStateResponse(requestId, result, message));
	}

	/**
	 * Records the status in the application's meta object, from which FlowUtil.getCurrentStatus
	 * reads it.
	 */
	private void persist(AppContext ctx, Status status) {
		// The in-memory status is always updated. The metadata write is skipped only when both the
		// status and the flow's recorded status already match, and a write failure is logged so
		// the transition still completes.
		Status previous = ctx.getCurrentStatus();
		ctx.setCurrentStatus(status);
		if (status == previous && ctx.getFlow() != null && ctx.getFlow().flowStatus == status) {
			return;
		}
		try {
			MetaInfo.Flow flow = FlowUtil.getFlow(ctx.getAppId());
			if (flow != null) {
				flow.flowStatus = status;
				MetadataRepository.getINSTANCE().updateMetaObject(flow, WASecurityManager.get().getTOKEN());
			}
		} catch (Exception e) {
			logger.error("Cannot record status {} of {}", status, ctx.getAppName(), e);
		}
		logger.info("Application {}: {} -> {}", ctx.getAppName(), previous, status);
		// Every persisted CRASH asks for auto-resume; scheduleAutoResume ignores an application
		// that already has a task.
		if (status == Status.CRASH) {
			scheduleAutoResume(ctx);
		}
	}

	private void store(AppContext ctx) {
		try {
			// A failure to share is logged and does not undo the transition.
			managedApplications().set(ctx.getAppId(), ctx);
		} catch (RuntimeException e) {
			logger.warn("Cannot share the state of {}: {}", ctx.getAppName(), e.getMessage());
		}
	}

	private static ArrayList<UUID> managedNodes() {
		HazelcastInstance hz = HazelcastSingleton.get();
		// Copies the cluster set into a list taken at call time.
		return new ArrayList<>(hz.<UUID>getSet(EventQueueManager.MANAGED_NODES));
	}

	public void scheduleCheckpoint(UUID appId) {
		scheduleCheckpoint(appId, 0L);
	}

	/**
	 * The next checkpoint of the application, one recovery period from now, less the advance.
	 */
	public void scheduleCheckpoint(UUID appId, long delayAdvanceSec) {
		MetaInfo.Flow flow;
		try {
			flow = FlowUtil.getFlow(appId);
		} catch (Exception e) {
			logger.warn("Cannot schedule the checkpoint of {}: {}", appId, e.getMessage());
			return;
		}
		if (flow == null || flow.getRecoveryPeriod() <= 0 || scheduler.isShutdown()) {
			return;
		}
		// Example: a recovery period of 300 s with an advance of 20 gives 280 s; an advance of 300
		// or more still gives the 1-second minimum. A period of zero or less schedules nothing.
		long delay = Math.max(1L, flow.getRecoveryPeriod() - delayAdvanceSec);
		ScheduledFuture<?> previous = checkpoints.put(appId, scheduler.schedule(
				() -> timerEvent(appId, EventAction.INITIATE_CHECKPOINT), delay, TimeUnit.SECONDS));
		if (previous != null) {
			previous.cancel(false);
		}
	}

	public void scheduleCheckpointIfNeeded(UUID appId) {
		ScheduledFuture<?> f = checkpoints.get(appId);
		// An existing timer that has not yet fired is kept, so re-arming cannot delay a pending
		// checkpoint.
		if (f == null || f.isDone()) {
			scheduleCheckpoint(appId);
		}
	}

	public void unscheduleCheckpoint(UUID appId) {
		ScheduledFuture<?> f = checkpoints.remove(appId);
		if (f != null) {
			f.cancel(false);
		}
	}

	public void scheduleDataValidation(UUID appId) {
		MetaInfo.Flow flow;
		try {
			flow = FlowUtil.getFlow(appId);
		} catch (Exception e) {
			logger.warn("Cannot schedule the data validation of {}: {}", appId, e.getMessage());
			return;
		}
		if (flow == null || !flow.isDataValidationEnabled() || scheduler.isShutdown()) {
			return;
		}
		// Example: a flow interval of 0 falls back to 60 s, and an interval of 30 fires after 30
		// s; a timer already pending is cancelled.
		ScheduledFuture<?> previous = dataValidations.put(appId, scheduler.schedule(
				() -> timerEvent(appId, EventAction.INITIATE_DATAVALIDATION),
				flow.getDataValidationInterval() > 0 ? flow.getDataValidationInterval() : DATA_VALIDATION_INTERVAL_SEC,
				TimeUnit.SECONDS));
		if (previous != null) {
			previous.cancel(false);
		}
	}

	/**
	 * A crashed application with auto-resume on is resumed every retry interval, as often as its
	 * retry count allows, until it is no longer in CRASH.
	 */
	private void scheduleAutoResume(AppContext ctx) {
		MetaInfo.Flow flow = ctx.getFlow();
		// At most one task per application, and none when auto-resume is off or the scheduler has
		// shut down.
		if (flow == null || !flow.enableAutoResume || autoResumes.containsKey(ctx.getAppId()) || scheduler.isShutdown()) {
			return;
		}
		AutoResumeThread resume = new AutoResumeThread(ctx);
		// The first attempt comes one interval after the crash; the interval is never below 1
		// second.
		long interval = Math.max(1L, flow.autoResumeRetryInterval);
		autoResumes.put(ctx.getAppId(), scheduler.scheduleWithFixedDelay(() -> {
			boolean crashed = ctx.getCurrentStatus() == Status.CRASH;
			if (!crashed) {
				// When the application is no longer in CRASH, the task removes and cancels its own
				// entry.
				autoResumes.remove(ctx.getAppId()).cancel(false);
			}
			// While the application is still crashed, a resume runs only when takeSoftResume,
			// given the flow's retry count, allows it.
			if (!crashed || ctx.takeSoftResume(flow.autoResumeRetryCount)) {
				resume.run();
			}
		}, interval, interval, TimeUnit.SECONDS));
	}

	private void timerEvent(UUID appId, EventAction action) {
		try {
			// Timer work re-enters through the event queue, so it is handled in order with other
			// events under call()'s lock; the source server id is null when no BaseServer exists.
			EventQueueManager.get().sendEvent(new NodeEvent(appId, action, null,
					BaseServer.getBaseServer() == null ? null : BaseServer.getBaseServer().getServerID(), null, null));
		} catch (RuntimeException e) {
			// The exception is caught and logged, so a failure to queue does not escape the timer
			// task.
			logger.warn("Cannot queue {} of {}: {}", action, appId, e.getMessage());
		}
	}
}
