package com.alrivo.appmanager.checkpoint;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.alrivo.appmanager.checkpoint.event.NotificationEvent;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.channels.DistributedChannel;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.Stream;
import com.alrivo.runtime.meta.Graph;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.GraphUtility;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Class to monitor an application's recovery progress, has information about
 * application's components and metadata. Receives notifications sent by
 * application's components as they progress with the checkpoint flow and keeps
 * list of unprocessed components if any and logs them if there are any at the
 * end of whole checkpoint cycle. To track which components are progressing with
 * its checkpoint flow and to find out whether any components are not taking
 * part in checkpoint flow.
 */
public class CheckpointProgressMonitor
		implements EntryAddedListener<UUID, NotificationEvent>, EntryUpdatedListener<UUID, NotificationEvent> {
	private static final Logger logger = LogManager.getLogger(CheckpointProgressMonitor.class);
	/*
	 * List of components that need to be processed for recovery stored in topological
	 * sorted order
	 */
	private List<UUID> topologicallySortedComponentsList = null;
	/* List of components that haven't yet reported progress for the current checkpoint */
	private List<UUID> componentProgressTrackingList = null;
	/**
	 * Keyed by component UUID; holds only non-flow, non-application components whose metadata was
	 * found, so name lookups for any other UUID return null.
	 */
	private Map<UUID, Pair<String, EntityType>> componentsNameTypeMap = null;
	/**
	 * Filled only from deployed streams and scanned by appBackPressured when a late checkpoint
	 * arrives.
	 */
	private Set<Stream> streamSet = null;
	/**
	 * Set only when appBackPressured finds a full channel; read by the warning that follows it.
	 */
	private Stream backPressuredStream = null;
	private UUID applicationUUID = null;
	private String applicationName = null;
	private UUID serverUUID = null;

	public CheckpointProgressMonitor(Flow application, UUID serverUUID) throws Exception {
		this.applicationUUID = application.getMetaID();
		this.applicationName = application.getMetaFullName();
		this.serverUUID = serverUUID;
		// Without recovery every collection stays null and no listener is registered, so the
		// notify methods here would throw if called.
		if (application.isRecoveryEnabled()) {
			componentsNameTypeMap = new HashMap<>();
			streamSet = new HashSet<>();
			// The name/type map and stream set must exist before this call because the sort fills
			// them.
			topologicallySortedComponentsList = getTopologicallySortedComponentsList(application.getDeployedObjects());
			componentProgressTrackingList = new ArrayList<UUID>();
			/* Adding listener for this application to receive notifications. */
			CheckpointProgressMonitorCoordinator.get().addListener(this, application.getMetaID());
		}
	}

	/**
	 * Method that returns a topology sorted list of all the components in an
	 * application.
	 * 
	 * @param deployedComponents components in a FlowComponent for which topological
	 *                           sort needs to be done
	 * @return list of components in topological sorted order
	 * @throws Exception if the topological sort fails
	 */
	private List<UUID> getTopologicallySortedComponentsList(List<FlowComponent> deployedComponents) throws Exception {
		Graph componentsGraph = new Graph();
		for (FlowComponent deployedComponent : deployedComponents) {
			try {
				MetaInfo.MetaObject appComponent = MetadataRepository.getINSTANCE().getMetaObjectByUUID(deployedComponent.getMetaID(),
						WASecurityManager.get().getTOKEN());
				// A component missing from the repository is skipped, so it never enters the
				// graph, the tracking list or the name map.
				if (appComponent == null) {
					logger.info("{} with UUID {}, not found for doing a topological sort for the application {}.",
							deployedComponent.getMetaName(), deployedComponent.getMetaID(), applicationName);
					continue;
				}
				/* Flow and Application are not added to this list */
				if (appComponent.getType() != EntityType.FLOW && appComponent.getType() != EntityType.APPLICATION) {
					// The component adds its incoming edges to the shared graph; the order of the
					// sorted list comes from these edges.
					appComponent.inEdges(componentsGraph);
					componentsNameTypeMap.put(appComponent.getUuid(),
							new Pair<String, EntityType>(appComponent.getFullName(), appComponent.getType()));
					// Only deployed streams go into the set; streams whose metadata lookup failed
					// are left out.
					if (deployedComponent instanceof Stream)
						streamSet.add((Stream) deployedComponent);
				}
			} catch (MetaDataRepositoryException e) {
				// A repository failure for one component is logged and the sort continues without
				// it.
				logger.error("Failed to fetch metadata of component {} from MetadataRepository. Cause: {}",
						() -> deployedComponent.getMetaFullName(), () -> e.getLocalizedMessage());
			}
		}
		return GraphUtility.topologicalSort(componentsGraph);
	}

	/**
	 * It populates componentProgressTrackingList list with the components that
	 * needs to be processed for recovery in the topologically sorted order.
	 */
	public synchronized void notifyCheckpointStart() {
		// Anything left from a previous cycle is dropped so every checkpoint starts from the full
		// sorted list.
		if (!componentProgressTrackingList.isEmpty())
			componentProgressTrackingList.clear();
		componentProgressTrackingList.addAll(topologicallySortedComponentsList);
		logger.debug(
				"Checkpoint for application {} has been started on server {}. Components that contribute "
						+ "to this checkpoint are {}.",
				() -> applicationName, () -> BaseServer.getServerName(),
				() -> getComponentsNameFromList(componentProgressTrackingList));
	}

	/**
	 * It removes the processed UUID from the list of components that are to be
	 * processed for recovery.
	 * 
	 * @param componentUUID is the UUID of the component that is currently getting
	 *                      processed.
	 */
	public synchronized void notifyCheckpointProgress(UUID componentUUID) {
		// Removes the first matching UUID; a second report for the same component finds nothing
		// and falls to the branch below.
		boolean removed = componentProgressTrackingList.remove(componentUUID);
		if (removed) {
			if (logger.isDebugEnabled()) {
				// Safe to look up here because anything in the tracking list came from the sorted
				// list, whose members were put in the name map.
				String componentName = componentsNameTypeMap.get(componentUUID).first;
				logger.debug(
						"Recovery for application {} is progressing on server{}. Component's {} " + "checkpoint is taken",
						applicationName, BaseServer.getServerName(), componentName);
				logger.debug("Remaining components that need to be processed for this application's recovery" + " are {}.",
						getComponentsNameFromList(componentProgressTrackingList));
			}
		} else if (!topologicallySortedComponentsList.contains(componentUUID)) {
			// Stays empty when the name is neither in the map nor found in the repository.
			String componentName = "";
			if (componentsNameTypeMap.containsKey(componentUUID))
				componentName = componentsNameTypeMap.get(componentUUID).first;
			else {
				try {
					MetaInfo.MetaObject component = MetadataRepository.getINSTANCE().getMetaObjectByUUID(componentUUID,
							WASecurityManager.get().getTOKEN());
					if (component != null)
						componentName = component.getFullName();
				} catch (MetaDataRepositoryException e) {
					logger.error(
							"Failed to fetch metadata of component with UUID {} from MetadataRepository. Cause: {}",
							componentUUID, e.getLocalizedMessage());
				}
			}
			// Lambdas need an effectively final variable, hence this copy.
			String finalComponentName = componentName;
			logger.warn("Received a checkpoint progress notification from component {} that is not in this "
					+ "application {}'s recovery processing list {} on server {}.", () -> finalComponentName,
					() -> applicationName, () -> getComponentsNameFromList(topologicallySortedComponentsList),
					() -> BaseServer.getBaseServer());
		}
	}

	/**
	 * Builds a printable list of the names of the given components, used for
	 * logging the components that take part in an application's checkpoint.
	 * 
	 * @param componentsUUIDList UUID list of components
	 * @return a string that has the names of components separated by " -> "
	 */
	private String getComponentsNameFromList(List<UUID> componentsUUIDList) {
		StringBuilder componentsNameBuilder = new StringBuilder();
		int componentsSize = componentsUUIDList.size(), i = 0;
		for (UUID componentUUID : componentsUUIDList) {
			// The separator is added after every name but the last, so three components print as
			// "a -> b -> c".
			if (i < componentsSize - 1)
				componentsNameBuilder.append(componentsNameTypeMap.get(componentUUID).first).append(" -> ");
			else
				componentsNameBuilder.append(componentsNameTypeMap.get(componentUUID).first);
			++i;
		}
		return componentsNameBuilder.toString();
	}

	/**
	 * Handles a late checkpoint notification: logs back pressure and the
	 * components that didn't process the checkpoint, then resets the tracking
	 * list.
	 * 
	 * @param applicationUUID is the UUID of the application whose checkpoint has
	 *                        missed its latest time interval.
	 */
	public void notifyLateCheckpoint(UUID applicationUUID) {
		// Notifications for other applications are ignored.
		if (this.applicationUUID.equals(applicationUUID)) {
			if (appBackPressured())
				logger.warn(
						"Application {}'s stream {} is back pressured on server {}. Late checkpoint for "
								+ "ths application is possibly triggered because of this back pressure.",
						() -> applicationName, () -> backPressuredStream.getMetaFullName(),
						() -> BaseServer.getServerName());
			if (!isComponentProgressTrackingListEmpty())
				logger.warn(
						"Components that didn't process checkpoint for application {} on " + "node/server {} are {}.",
						() -> applicationName, () -> BaseServer.getServerName(),
						() -> getComponentsNameFromList(componentProgressTrackingList) + ".");
			// Cleared even when nothing was logged, so later progress reports for this cycle find
			// nothing to remove.
			componentProgressTrackingList.clear();
		}
	}

	/**
	 * A notification intimating that an app's checkpoint has been completed on a
	 * server.
	 * 
	 * @param serverUUID UUID of the server on which the checkpoint is completed
	 */
	public void notifyCheckpointCompletion(UUID serverUUID) {
		// Only acts for this monitor's own server; a completion from another server leaves the
		// tracking list as it is.
		if (this.serverUUID.equals(serverUUID) && !isComponentProgressTrackingListEmpty()) {
			StringBuilder componentsNameBuilder = new StringBuilder();
			for (UUID componentUUID : componentProgressTrackingList) {
				EntityType type = componentsNameTypeMap.get(componentUUID).second;
				// Streams are left out of the warning because they don't report progress.
				if (!(type == EntityType.STREAM))
					componentsNameBuilder.append(componentsNameTypeMap.get(componentUUID).first).append(" ");
			}
			String componentsName = componentsNameBuilder.toString();
			// Empty when every leftover component was a stream, in which case no warning is
			// written.
			if (!componentsName.isEmpty())
				logger.warn(
						"Checkpoint for application {} is complete on Server {} but there are "
								+ "components {} that haven't notified its progress during the checkpoint flow.",
						() -> applicationName, () -> BaseServer.getServerName(), () -> componentsName);
			componentProgressTrackingList.clear();
		}
	}

	/** Implementation of {@code EntryAddedListener} for receiving notifications */
	@Override
	public void entryAdded(EntryEvent<UUID, NotificationEvent> event) {
		takeActionOnNotification(event);
	}

	/** Implementation of {@code EntryUpdatedListener} for receiving notifications */
	@Override
	public void entryUpdated(EntryEvent<UUID, NotificationEvent> event) {
		takeActionOnNotification(event);
	}

	/**
	 * Common method that takes action on received event/notification based on
	 * the notification received
	 * 
	 * @param event notification received through the distributed coordinator map
	 */
	private synchronized void takeActionOnNotification(EntryEvent<UUID, NotificationEvent> event) {
		// The map key is the application UUID, as written by LateCheckpointTask.
		UUID appUUID = event.getKey();
		// Listener registration is per key, but the key is checked again here.
		if (!appUUID.equals(applicationUUID)) {
			logger.debug("Received a notification from application with UUID {} but this application's UUID is {}",
					appUUID, applicationUUID);
			return;
		}
		NotificationEvent notificationEvent = event.getValue();
		// A null value is ignored.
		if (notificationEvent != null) {
			NotificationEvent.Notification notification = notificationEvent.getNotification();
			// Only late-checkpoint and completion notifications change state; anything else is
			// logged at debug.
			if (notification.name().equalsIgnoreCase(NotificationEvent.Notification.LATE_CHECKPOINT.name())) {
				notifyLateCheckpoint(appUUID);
			} else if (notification.name().equalsIgnoreCase(NotificationEvent.Notification.CHECKPOINT_COMPLETETION.name())) {
				notifyCheckpointCompletion(notificationEvent.getServerUUID());
			} else
				logger.debug("Received an unrecognized notification {} for the application {}.", notification.name(),
						applicationName);
		}
	}

	/* Remove the map listener when the application is undeployed. */
	public void undeploy() {
		// Every collection is nulled, so notifications arriving after this point would fail; the
		// listener is removed last.
		if (topologicallySortedComponentsList != null) {
			topologicallySortedComponentsList.clear();
			topologicallySortedComponentsList = null;
		}
		if (componentProgressTrackingList != null) {
			componentProgressTrackingList.clear();
			componentProgressTrackingList = null;
		}
		if (componentsNameTypeMap != null) {
			componentsNameTypeMap.clear();
			componentsNameTypeMap = null;
		}
		if (streamSet != null) {
			streamSet.clear();
			streamSet = null;
		}
		CheckpointProgressMonitorCoordinator.get().removeListener(this);
	}

	/**
	 * Checks whether the components that needs to be checkpointed/recovered have any
	 * uncheckpointed components or not.
	 * 
	 * @return true if there aren't any components left for checkpointing except a
	 *         single stream, else false
	 */
	private boolean isComponentProgressTrackingListEmpty() {
		// An empty list and a list holding a single stream both count as empty.
		if (componentProgressTrackingList.isEmpty())
			return true;
		/*
		 * If the above list contains only a stream then list is empty, since
		 * streams aren't checkpointed but if it consists of other components then list
		 * isn't empty.
		 */
		else if (componentProgressTrackingList.size() == 1) {
			// A single remaining non-stream, or two or more components of any type, count as not
			// empty.
			EntityType type = componentsNameTypeMap.get(componentProgressTrackingList.get(0)).second;
			if (type == EntityType.STREAM)
				return true;
		}
		return false;
	}

	/* Finds the first stream whose distributed channel is full and remembers it. */
	private boolean appBackPressured()
	{
		boolean backPressured = false;
		// Stops at the first full distributed channel; non-distributed channels never count as
		// back pressure.
		for(Stream stream:streamSet)
		{
			if(stream == null) continue;
			Channel streamChannel = stream.getChannel();
			if (streamChannel instanceof DistributedChannel)
			{
				backPressured = ((DistributedChannel) streamChannel).isFull();
				if(backPressured){ backPressuredStream = stream; break;}
			}
		}
		return backPressured;
	}
}
