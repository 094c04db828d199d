/*
 * Runs one instance of a flow component as a target. Any producer hands events to enqueueEvent,
 * and a single sender thread created by start polls the shared queue and passes each WAEvent,
 * wrapped, or each command event to the component's receive. stop interrupts that thread, waits
 * briefly and discards whatever is still queued. Monitor events reported by the component are
 * merged into a map keyed by event type.
 */
package com.alrivo.runtime.components;

import com.alrivo.proc.events.commands.TaldadexCommandEvent;
import com.alrivo.runtime.containers.DefaultTaskEvent;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEventsCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jctools.queues.MpscCompoundQueue;

/**
 * Runs a target component instance on its own sender thread, delivering
 * queued events to the target.
 */
public class TargetTask {
    private FlowComponent flowComponent;
    private int instanceNumber;
    // Events delivered to the target; written only by the sender thread, without synchronization.
    private long count;
    /**
     * Holds one monitor event per type, filled only by addSpecificMonitorEvents.
     */
    private Map<MonitorEvent.Type<?>, MonitorEvent<?>> monMap = new HashMap<MonitorEvent.Type<?>, MonitorEvent<?>>();
    private Thread senderThread = null;
    private BlockingQueue<Object> eventQueue = null;
    private Logger logger = LogManager.getLogger(TargetTask.class);

    public TargetTask(FlowComponent flowComponent, int instanceNumber) {
        this.flowComponent = flowComponent;
        this.instanceNumber = instanceNumber;

        // Capacity comes from the per-component property first; if that is absent or 0, the
        // general property applies, defaulting to 10240. A non-numeric value in either one falls
        // back to 10240, e.g. a per-component value of "abc" gives 10240 even when the general
        // property is set.
        int queueSize;
        try {
            queueSize = Integer.parseInt(System.getProperty("taldadex.node.target.queuesize." + flowComponent.getMetaFullName(), "0"));
            if (queueSize == 0) {
                queueSize = Integer.parseInt(System.getProperty("taldadex.node.target.queuesize", "10240"));
            }
        } catch (NumberFormatException nfe) {
            queueSize = 10240;
        }
        // This queue type allows many producer threads but only one consumer, which here is the
        // sender thread.
        this.eventQueue = new MpscCompoundQueue<>(queueSize);
    }

    public void start() {
        this.senderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!senderThread.isInterrupted()) {

                        try {
                            // The 100 ms timeout returns null on an empty queue, so the interrupt
                            // flag is rechecked at least that often; null reaches the else branch
                            // and is ignored.
                            Object sendableEvent = eventQueue.poll(100, TimeUnit.MILLISECONDS);

                            // The component must implement Subscriber; a failed cast, like any
                            // failure inside receive, is handled by the catch below and the loop
                            // moves on to the next event.
                            if (sendableEvent instanceof WAEvent) {
                                ((Subscriber) flowComponent).receive(instanceNumber, new DefaultTaskEvent((WAEvent) sendableEvent));
                                count++;
                            }else if(sendableEvent instanceof TaldadexCommandEvent){
                                ((Subscriber) flowComponent).receive(instanceNumber, (ITaskEvent)sendableEvent);
                                count++;
                            } else {
                                if (sendableEvent != null) {
                                    logger.warn("MultiComponent cannot deliver event of type {}", sendableEvent.getClass());
                                }
                            }
                        } catch (InterruptedException ie) {
                            logger.debug("Sender thread of TargetTask class is interrupted possibly during stop. Cause {}", ie.getMessage());
                            // Restore the interrupt flag so the loop ends
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            // Per-event failures are reported to the app manager without stopping
                            // the thread.
                            flowComponent.notifyAppMgr(flowComponent.getMetaType(), flowComponent.getMetaFullName(), flowComponent.getMetaID(), e,
                                    "Failure in ");
                        }
                    }
                } catch (Exception e) {
                    // Only failures escaping the inner handlers reach here, and they end the
                    // sender thread.
                    logger.error("Failure in MultiComponent Target thread while processing event. Failure is {} ", e.getMessage());
                }
            }
        }, flowComponent.getMetaFullName() + "-" + instanceNumber + "-" + System.currentTimeMillis());
        this.senderThread.start();
    }

    public void stop() {
        if (this.senderThread != null) {
            this.senderThread.interrupt();
            try {
                // Waits at most 10 ms, so the thread may still be running when the queue is
                // cleared; cleared events are never delivered.
                this.senderThread.join(10);
            } catch (InterruptedException e) {
                logger.error(e, e);
            }
        }
        if (this.eventQueue != null && !eventQueue.isEmpty()) {
            this.eventQueue.clear();
        }
    }

    /**
     * Any object is accepted, but the sender thread delivers only WAEvent and TaldadexCommandEvent
     * and logs and drops the rest.
     */
    public void enqueueEvent(Object event) throws InterruptedException {
        this.eventQueue.put(event);
    }

    public void addSpecificMonitorEvents(MonitorEventsCollection events) {
        flowComponent.addSpecificMonitorEvents(events);
        for (MonitorEvent<?> monitorEvent : events.getEvents()) {
            // For a type already present, the stored event is kept when its value equals the new
            // one, otherwise the new event replaces it; the stored value must be non-null or
            // equals throws.
            monMap.merge(monitorEvent.getType(), monitorEvent, (monitorEvent1, monitorEvent2) -> {
                if (monitorEvent1.getValue().equals(monitorEvent2.getValue())) {
                    return monitorEvent1;
                } else {
                    return monitorEvent2;
                }

            });
        }
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    /**
     * Counts only events whose receive call returned normally.
     */
    public long getProcessedEventCount() {
        return this.count;
    }

    public FlowComponent getFlowComponent() {
        return flowComponent;
    }

    public Map<MonitorEvent.Type<?>, MonitorEvent<?>> getMonitorMap() {
        return monMap;
    }
}
