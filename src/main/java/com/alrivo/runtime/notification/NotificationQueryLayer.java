/*
 * Runs ad hoc queries over the notification store and routes their results by queue type.
 * compileAndStartNotificationQuery compiles the query under the system token, subscribes a
 * listener to a WAQueue keyed by queue type and token, and starts the query. For on-demand
 * queries, the listener stores permitted events as JSON in queriedNotificationResults. Meanwhile
 * the calling thread polls until a batch arrives or the timeout passes, then unsubscribes and
 * drops the query. User queries keep running, and a back-end listener forwards permitted events to
 * the user's front-end queue.
 */
package com.alrivo.runtime.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrivo.distribution.WAQueue;
import com.alrivo.event.QueryResultEvent;
import com.alrivo.exception.CompilationException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.stmts.Stmt;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationQueryLayer {
	private static Logger logger = LogManager.getLogger(NotificationQueryLayer.class);

	/**
	 * Filled only by the on-demand listener and not cleared anywhere in this class, so results
	 * from successive queries on one instance accumulate.
	 */
	private ArrayList<JsonNode> queriedNotificationResults = new ArrayList<JsonNode>();
	private Context context;
	private MetaInfo.Query compiledQuery;
	private WAQueue queue;
	private WAQueue.Listener queueListener;
	/**
	 * Written by the listener thread and read by the polling loop, which is why it is volatile.
	 */
	private volatile boolean gotResults = false;

	private final int TIME_BETWEEN_CHECKS = 10;
	private final int TIMEOUT = 3000;
	/**
	 * 3000 / 10 = 300 checks, 10 ms apart, give a wait of about 3 seconds.
	 */
	private final int NUMBER_OF_TIMES_TO_WAIT = TIMEOUT / TIME_BETWEEN_CHECKS;

	public NotificationQueryLayer() {
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Returns list of results.
	 */
	public ArrayList<JsonNode> getQueriedNotificationResults() {
		return queriedNotificationResults;
	}

	public MetaInfo.Query getCompiledQuery() {
		return this.compiledQuery;
	}

	/**
	 * Compile an Adhoc query to get contents of notificationStore and 
	 * subscribe to QueueType queue to get results.
	 */
	public void compileAndStartNotificationQuery(final AuthToken token, String query, final QueueType queueType)
			throws Exception {

		if (logger.isDebugEnabled()) {
			logger.debug("Compiling Notification Query: " + query);
		}
		// The context runs with the system token. The caller's token is used only for queue names,
		// starting and stopping the query, and permission checks.
		this.context = Context.createContext(WASecurityManager.get().getTOKEN());
		Compiler
				.compile(query, this.context, new Compiler.ExecutionCallback() {
					@Override
					public void execute(Stmt stmt, Compiler compiler) {
						try {
							Object result = compiler.compileStmt(stmt);
							if (result instanceof MetaInfo.Query) {
								compiledQuery = (MetaInfo.Query) result;
								// The listener is subscribed before the query starts, so it is in
								// place for the first batch.
								if (queueType == QueueType.ON_DEMAND_NOTIFICATION_QUEUE) {
									startOnDemandQueue(queueType, token);
								} else if (queueType == QueueType.USER_NOTIFICATION_QUEUE) {
									startUserQueue(queueType, token);
								}
								try {
									context.startAdHocQuery(compiledQuery, ActionType.START_ADHOC, queueType, token);

									// For on-demand notifications, wait for results before stopping the query.
									int numberOfTries = 0;
									if (queueType == QueueType.ON_DEMAND_NOTIFICATION_QUEUE){
										// The loop exits once the listener reports a batch, or
										// after 300 sleeps. gotResults is then reset so the next
										// on-demand query on this instance waits again.
										while((numberOfTries < NUMBER_OF_TIMES_TO_WAIT) && !gotResults){
											Thread.sleep(TIME_BETWEEN_CHECKS);
											numberOfTries++;
										}
										gotResults = false;
										queue.unsubscribe(queueListener);
									}
								} catch (Exception ex) {
									throw new RuntimeException(ex);
								} finally {
									// Only on-demand queries are stopped here; user queries keep running.
									if(queueType == QueueType.ON_DEMAND_NOTIFICATION_QUEUE)
										context.stopAndDropAdHocQuery(compiledQuery, ActionType.STOP_ADHOC, queueType, token);
								}
							}
						} catch (Exception e) {
							// Any failure, including a wrapped start error, is logged and rethrown
							// as a CompilationException with a fixed message.
							logger.warn("Failed to compile Notification Query: {}", e.getMessage());
							throw new CompilationException("Failed to compile Notification Query");
						}

					}
				});
	}
	
	/**
	 * Starts a Queue to subscribe to content of notificationStore.
	 */
	private void startOnDemandQueue(final QueueType queueType, final AuthToken token) throws Exception {
		// The queue name is the queue type followed by the token's string form, so each token gets
		// its own on-demand queue.
		queue = WAQueue.getQueue(queueType.toString() + token);
		queueListener = new WAQueue.Listener() {
			@Override
			public void onItem(Object batch) {
				// Every event in the batch is converted and checked. gotResults is set after the
				// whole batch, even when no event passed.
				for (Iterator<WAEvent> iterator = ((TaskEvent) batch).batch().iterator(); iterator.hasNext();) {
					WAEvent event = iterator.next();
					JsonNode node = WAEventToJsonNode(event);
					try {
						if (checkACL(node, token))
							queriedNotificationResults.add(node);
					} catch (MetaDataRepositoryException e) {
						logger.error(e.getMessage());
					}
				}
				gotResults = true;
			}
		};
		queue.subscribe(queueListener);
	}
	
	/*
	 * Here we check ACL of the user to see if the user should receive the notification.
	 * Then we send the notification to the User Queue which in turn, sends the notification 
	 * to the front-end.
	 */
	private void startUserQueue(final QueueType queueType, final AuthToken token) throws Exception {
		// Here we get reference to backend user queue.
		queue = WAQueue.getQueue(
				queueType.toString() + "back-end" + token
				);
		
		// Here we do not want to subscribe to notificationStore queue again if its already subscribed
		if(queue.listeners.size() == 0){
			// The listener reads from the back-end queue but writes to the front-end queue, whose
			// name is the queue type plus the token without "back-end".
			queueListener = new WAQueue.Listener() {
				@Override
				public void onItem(Object batch) {
					// We get reference to the user queue from the front-end here
					WAQueue userQueue = WAQueue.getQueue(
							queueType.toString() + token
							);
					
					for (Iterator<WAEvent> iterator = ((TaskEvent) batch).batch().iterator(); iterator.hasNext();) {
						WAEvent event = iterator.next();
						JsonNode node = WAEventToJsonNode(event);
						
						boolean hasPassedACL = false;
							
						try {
							// A null node from a failed JSON conversion counts as not permitted
							// and is dropped.
							if(node != null)
								hasPassedACL = checkACL(node, token);
						} catch (MetaDataRepositoryException e) {
							logger.error(e.getMessage());
						}
						if(hasPassedACL){
							userQueue.put(node);
						}
					}
				}
			};
			queue.subscribe(queueListener);
		}
	}
	
	// Converts WActionEvent (Field->Data) to JsonNode (Field:Data)
	private JsonNode WAEventToJsonNode(WAEvent event) {
		// Pairs field names with data points by index. For example, fields [componentType,
		// componentName] with values [server, s1] give
		// {"componentType":"server","componentName":"s1"}. If either array is null, the result is
		// an empty object. A serialization error yields null.
		Map<String, Object> notificationEventFieldsMap = new HashMap<String, Object>();
		ObjectMapper mapper = new ObjectMapper();
		String keysArray[] = ((QueryResultEvent) event.data).getFieldsInfo();
		Object valuesArray[] = ((QueryResultEvent) event.data).getDataPoints();
		if (keysArray != null && valuesArray != null) {
			// The values array needs at least as many entries as the keys array, because each key
			// index is read from it.
			for (int i = 0; i < keysArray.length; i++) {
				notificationEventFieldsMap.put(keysArray[i], valuesArray[i]);
			}
		}
		try {
			String json = mapper.writeValueAsString(notificationEventFieldsMap);
			return mapper.readTree(json);
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	// Checks whether the token's user may read the component the notification refers to
	private boolean checkACL(JsonNode Event, AuthToken token) throws MetaDataRepositoryException{

		// Expects componentType and componentName fields, and Utility splits componentName into
		// namespace and name. Lookups use the system token so the object is found whoever the
		// caller is; the caller's token is checked only for read permission on that object.
		String componentType = Event.get("componentType").asText();
		String componentName = Utility.splitName(Event.get("componentName").asText());
		String componentNameSpace = Utility.splitDomain(Event.get("componentName").asText());
		MetaInfo.MetaObject obj = null;

		// Servers are found by name among all server objects.
		if(componentType.equalsIgnoreCase("server")){
			// Servers are matched by name case-insensitively, and the namespace part is ignored.
			Set<MetaInfo.Server> serverSet = (Set<MetaInfo.Server>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.forObject(componentType), WASecurityManager.get().getTOKEN());
			for(MetaInfo.Server server : serverSet){
				if(server.getName().equalsIgnoreCase(componentName)){
					obj = server;
					break;
				}
			}
		} else{
			obj = MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.forObject(componentType) , componentNameSpace, componentName,
					null, WASecurityManager.get().getTOKEN());
		}
		// If the referenced component cannot be found, the notification is withheld.
		if (obj == null) {
			return false;
		} else {
			ObjectPermission permission = new ObjectPermission(obj.getNsName(), ObjectPermission.Action.read, 
					PermissionUtility.getPermissionObjectType(obj.getType()), obj.getName());
			return WASecurityManager.get().isAllowed(token, permission);
		}
	}

}
