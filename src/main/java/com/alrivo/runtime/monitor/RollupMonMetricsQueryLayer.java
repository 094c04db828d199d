/*
 * Compiles query text under a Context made with the system token and starts each statement that
 * compiles to a Query as an ad hoc query on the given queue type. For the rollup metrics queue it
 * first subscribes a listener on a per-token queue that appends each incoming event to
 * queriedRollupMonMetricsResult, then polls a volatile flag until the listener fires or about one
 * second passes, unsubscribes, and stops and drops the query. Callers read the accumulated list
 * through the getter after the compile call returns; nothing in this class clears it between
 * calls.
 */
package com.alrivo.runtime.monitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alrivo.distribution.WAQueue;
import com.alrivo.distribution.WAQueue.Listener;
import com.alrivo.event.QueryResultEvent;
import com.alrivo.exception.CompilationException;
import com.alrivo.runtime.ActionType;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.Compiler.ExecutionCallback;
import com.alrivo.runtime.compiler.stmts.Stmt;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo.Query;
import com.alrivo.runtime.notification.QueueType;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RollupMonMetricsQueryLayer {

	private static Logger logger = LogManager.getLogger(RollupMonMetricsQueryLayer.class);
	/**
	 * Appended to by the listener from startOnDemandQueue; the getter returns this same list.
	 */
	private ArrayList<WAEvent> queriedRollupMonMetricsResult = new ArrayList<>();
	private Context context;
	private Query compiledQuery;
	private WAQueue queue;
	private WAQueue.Listener queueListener;
	/**
	 * Written by the listener and polled by the wait loop; volatile so the loop sees the write
	 * made in onItem from another thread.
	 */
	private volatile boolean gotResults = false;

	private final int TIME_BETWEEN_CHECKS = 10; //10ms
	private final int TIMEOUT = 1000;
	/**
	 * 1000 / 10 = 100 checks of 10 ms each, so the wait stops after roughly one second of
	 * sleeping.
	 */
	private final int NUMBER_OF_TIMES_TO_WAIT = TIMEOUT/TIME_BETWEEN_CHECKS;

	public Context getContext(){
		return this.context;
	}

	public ArrayList<WAEvent> getQueriedRollupMonMetricsResult() {
		return queriedRollupMonMetricsResult;
	}

	public Query getCompiledQuery() {
		return compiledQuery;
	}

	/**
	 * The query is compiled under the system token; the caller's token only names the queue and
	 * goes to the start and stop calls. Any failure inside the callback is logged and rethrown as
	 * CompilationException.
	 */
	public void compileAndStartRollupMonMetricsQuery(final AuthToken token, String query, final QueueType queueType) throws Exception{
		if (logger.isDebugEnabled()) {
			logger.debug("Compiling RollupMonMetrics Query: " + query);
		}

		context = Context.createContext(WASecurityManager.get().getTOKEN());
		Compiler.compile(query, context, new ExecutionCallback() {
			@Override
			public void execute(Stmt stmt, Compiler compiler) {
				try {
					Object result = compiler.compileStmt(stmt);
					// Statements whose compiled result is not a Query are compiled but not
					// started.
					if(result instanceof Query){
						compiledQuery=(Query)result;
						// Subscribing before the query starts lets results published right after
						// the start reach the listener.
						if(queueType==QueueType.ROLLUP_MON_METRICS_QUEUE) {
							// Call method to start on demand queue
							startOnDemandQueue(queueType, token);
						}
						try {
							context.startAdHocQuery(compiledQuery, ActionType.START_ADHOC, queueType, token);
							int numberOfTries = 0;

							if(queueType == QueueType.ROLLUP_MON_METRICS_QUEUE) {
								// Ends when the listener has delivered one item or after 100
								// sleeps; a timeout is not reported, and callers see whatever the
								// list holds.
								while(numberOfTries < NUMBER_OF_TIMES_TO_WAIT && !gotResults){
									Thread.sleep(TIME_BETWEEN_CHECKS);
									numberOfTries++;
								}
								// Reset so a later call on this instance waits again instead of
								// returning at once.
								gotResults = false;
								queue.unsubscribe(queueListener);
							}

						}catch(Exception e){
							throw new RuntimeException(e);
						}finally{
							if(queueType == QueueType.ROLLUP_MON_METRICS_QUEUE) {
								// Runs on success and on failure alike, so the rollup query is
								// stopped and dropped whether or not results arrived.
								context.stopAndDropAdHocQuery(compiledQuery, ActionType.STOP_ADHOC, queueType, token);
							}
						}
					}
				} catch (Exception e) {
					logger.warn("Failed to compile RollupMonMetrics Query: {}", e.getMessage());
					throw new CompilationException("Failed to compile RollupMonMetrics Query");
				}
			}
		});
	}

	private void startOnDemandQueue(final QueueType queueType, final AuthToken token) throws Exception {
		// Queue name is the queue type's text followed by the token's string form, giving one
		// queue per token.
		queue = WAQueue.getQueue(queueType.toString()+token);
		queueListener = new Listener() {
			@Override
			public void onItem(Object item) {
				Iterator it = null;
				try{
					// An item that is not a TaskEvent leaves it null, so nothing is added but
					// gotResults is still set, ending the wait.
					it = (((TaskEvent) item).batch()).iterator();
				} catch (Exception e){
					logger.debug("The event was not cast to Task Event, and did not go through the queue!", e);
				}
				while (it != null && it.hasNext()) {
					WAEvent event = (WAEvent) it.next();
					queriedRollupMonMetricsResult.add(event);
				}
				gotResults = true;
			}
		};
		queue.subscribe(queueListener);
	}

	private void startUserQueue(final QueueType queueType, final AuthToken token) throws Exception {
		// A listener is added only when the back-end queue has none, so repeated calls do not
		// forward events twice; each event is turned into JSON and put on the queue named by type
		// plus token.
		queue = WAQueue.getQueue(queueType.toString()+"back-end"+token);
		if(queue.listeners.size() == 0){
			queueListener = new Listener() {
				@Override
				public void onItem(Object item) {
					WAQueue userQueue = WAQueue.getQueue(queueType.toString()+token);
					Iterator it = (((TaskEvent) item).batch()).iterator();
					while (it.hasNext()) {
						WAEvent event = (WAEvent) it.next();
						JsonNode node = WAEventToJsonNode(event);
						userQueue.put(node);
					}
				}
			};
			queue.subscribe(queueListener);
		}
	}

	/**
	 * Pairs each field name with the data point at the same index, so fields [a, b] with values
	 * [1, 2] give {a:1, b:2}; a repeated name keeps its last value. The map is serialized and read
	 * back to obtain an ObjectNode, and null is returned if serialization fails.
	 */
	private ObjectNode WAEventToJsonNode(WAEvent event) {
		Map<String, Object> rollupMonMetricsEventFieldsMap = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();

		String[] rollupMonMetricsKeys = ((QueryResultEvent) (event.data)).getFieldsInfo();
		Object[] rollupMonMetricsValues = ((QueryResultEvent) (event.data)).getDataPoints();
		if (rollupMonMetricsKeys != null && rollupMonMetricsValues != null) {
			for (int i = 0; i < rollupMonMetricsKeys.length; i++) {
				rollupMonMetricsEventFieldsMap.put(rollupMonMetricsKeys[i], rollupMonMetricsValues[i]);
			}
		}
		try {
			String result = mapper.writeValueAsString(rollupMonMetricsEventFieldsMap);
			return (ObjectNode) mapper.readTree(result);
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage());
		}
		return null;
	}
}
