/*
 * A worker thread drains a cluster-wide Hazelcast list of serialized health events, turns each
 * event into symptoms with SymptomDetector and hands them to HealthIssueResolverManager. While the
 * queue is empty it polls every 500 ms, and on every tenth poll it checks whether the daily
 * rebalance schedule window has opened, queuing a TimerEvent when it has. Producers call
 * insertHealthEvent, which Kryo-serializes the event into the same list. Most of the other public
 * methods pass load-balance settings and health maps through to the ClusterHealthManager, which
 * the resolver manager also reaches through getClusterHealthManager.
 */
package com.alrivo.appmanager.healthsystem;

import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IList;
import com.alrivo.appmanager.EventQueueManager;
import com.alrivo.appmanager.event.Event;
import com.alrivo.appmanager.healthsystem.event.HealthEvent;
import com.alrivo.appmanager.healthsystem.event.TimerEvent;
import com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy;
import com.alrivo.health.AppHealth;
import com.alrivo.health.ServerHealth;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Server;
import com.alrivo.ser.KryoSingleton;
import com.alrivo.utility.TimeRange;
import com.alrivo.uuid.UUID;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthSystem extends Thread {
    private static final Logger logger = LogManager.getLogger(HealthSystem.class);

    private final SymptomDetector symptomDetector;
    private final HealthIssueResolverManager healthIssueResolverManager;
    private final ClusterHealthManager clusterHealthManager;
    private final EventQueueManager eventQueueManager;

    /**
     * Holds Kryo-serialized HealthEvent bytes in a distributed list that Hazelcast looks up by
     * name, so every member using that name shares one queue.
     */
    private final IList<byte[]> healthEventQueue;

    /**
     * Volatile, so that a close() call made from another thread is seen by the loop in run.
     */
    private volatile boolean running = true;

    /**
     * The resolver manager is built while clusterHealthManager is still null, so nothing reached
     * during that construction may call getClusterHealthManager.
     */
    public HealthSystem() throws Exception {
        this.symptomDetector = new SymptomDetector(this);
        this.healthIssueResolverManager = new HealthIssueResolverManager(this);
        this.clusterHealthManager = new ClusterHealthManager();
        this.eventQueueManager = EventQueueManager.get();

        this.healthEventQueue = HazelcastSingleton.get().getList("#HealthEventQueue");
    }

    @Override
    public void run() {
        HealthEvent event;
        while(running) {
            try {
                // The wait loop sits inside the try, so an interrupt during sleep exits the outer
                // loop. A 500 ms sleep combined with the one-in-ten gate in detectStartOfSchedule
                // means the schedule is checked about every 5 seconds while the queue is idle.
                while (healthEventQueue.isEmpty()) {
                    detectStartOfSchedule();
                    Thread.sleep(500);
                }
                // The head is taken with remove(0) before it is handled, so only one server handles
                // each event. runFlow catches all exceptions, so a failing event does not block
                // the queue.
                byte[] b = healthEventQueue.remove(0);
                // The false flag matches the one used by KryoSingleton.write in insertHealthEvent,
                // and the reader and writer must agree on it.
                event = (HealthEvent) KryoSingleton.read(b, false);

                runFlow(event);

                // An interrupt that arrives while an event is being handled, rather than during
                // sleep, is caught here and ends the loop.
                if (isInterrupted()) throw new InterruptedException();
            } catch (InterruptedException e) {
                logger.warn(e);
                break;
            } catch (HazelcastInstanceNotActiveException e) {
                logger.warn(e);
                break;
            } catch (RuntimeException e) {
                // Other runtime failures, such as a failed cast of the deserialized object, are
                // logged and the loop moves on. The entry has already been removed, so it is not
                // retried.
                logger.warn("Failed to take health event from queue", e);
            }
        }
    }

    private void runFlow(HealthEvent event) {
        try {
            Collection<Symptom> symptoms = symptomDetector.detect(event);
            healthIssueResolverManager.resolve(symptoms);
        } catch (Exception e) {
            // Failures in detection or resolution are absorbed here so that the thread keeps
            // serving the queue.
            logger.error("Got exception in HealthSystem. Failed to handle {}", event.getEventType(), e);
            e.printStackTrace();
        }
    }

    /**
     * Starting at LocalDate.MIN means any real date compares as later, so the schedule can fire on
     * the first day. This value lives in this object, not in the shared queue.
     */
    private LocalDate lastScheduledDay = LocalDate.MIN;
    private int scheduleDetector = 0;

    private void detectStartOfSchedule() {
        // Only check the schedule on every 10th call.
        scheduleDetector = (scheduleDetector + 1) % 10;
        // The counter runs 1, 2, …, 9 and returns on each of those calls; the tenth call wraps it
        // to 0 and goes on to check.
        if (scheduleDetector != 0) return;

        TimeRange loadBalanceSchedule = clusterHealthManager.getLoadBalanceInfo().getAutoLoadBalanceSchedule();
        if (loadBalanceSchedule != null) {
            LocalDateTime now = LocalDateTime.now();
            // Fires at most once per calendar day: today must be strictly after lastScheduledDay,
            // and the current local time must be inside the schedule range. When it fires on day
            // D, D is recorded and later checks that day are skipped until D+1.
            if(now.toLocalDate().compareTo(lastScheduledDay) > 0 &&
                    loadBalanceSchedule.isInTimeRange(now.toLocalTime())) {
                insertHealthEvent(new TimerEvent(Server.getServer().getServerID(), now));
                lastScheduledDay = now.toLocalDate();
            }
        }
    }

    /**
     * Clears the flag and interrupts the thread, so a sleeping thread wakes at once with
     * InterruptedException instead of waiting out its sleep.
     */
    public void close() {
        running = false;
        this.interrupt();
    }

    public void insertHealthEvent(HealthEvent event) {
        byte[] b = KryoSingleton.write(event, false);
        healthEventQueue.add(b);
    }

    public void sendLoadBalanceEvent(UUID flowId, UUID serverId, Event.EventAction eventAction, Map<String, Object> params) {
        eventQueueManager.sendLoadBalanceEvent(flowId, serverId, eventAction, params);
    }

    public ClusterHealthManager getClusterHealthManager() { return clusterHealthManager; }

    public void setClusterLoadBalancePolicy(LoadBalancePolicy.PolicyName policyName)
            throws MetaDataRepositoryException {
        // A null policy name falls back to MIN_APP_COUNT.
        if (policyName == null) {
            policyName = LoadBalancePolicy.PolicyName.MIN_APP_COUNT;
        }
        clusterHealthManager.setClusterAutoLoadBalancePolicy(policyName);
    }

    public void enableAutoLoadBalance() throws MetaDataRepositoryException {
        clusterHealthManager.enableAutoLoadBalancing();
    }

    public void disableAutoLoadBalance() throws MetaDataRepositoryException {
        clusterHealthManager.disableAutoLoadBalance();
    }

    public boolean isAutoLoadBalanceEnabled() { return clusterHealthManager.isAutoLoadBalanceEnabled(); }

    public LoadBalanceInfo getLoadBalanceInfo() { return clusterHealthManager.getLoadBalanceInfo(); }

    public void updateServerHealthMap(Map<String, ServerHealth> serverHealthMap) {
        clusterHealthManager.setServerHealthMap(serverHealthMap);
    }

    public Map<UUID, ServerHealth> getServerHealthMap() { return clusterHealthManager.getServerHealthMap(); }

    public void updateAppHealthMap(Map<String, AppHealth> appHealthMap) throws MetaDataRepositoryException {
        clusterHealthManager.setAppHealthMap(appHealthMap);
    }

    public Map<UUID, AppHealth> getAppHealthMap() { return clusterHealthManager.getAppHealthMap(); }
}
