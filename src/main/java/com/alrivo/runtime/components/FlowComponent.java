package com.alrivo.runtime.components;

import com.alrivo.exceptionhandling.ExceptionType;
import com.alrivo.proc.events.commands.AdapterConfigCommandEvent;
import com.alrivo.proc.events.commands.DataValidationEvent;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.NotifyExceptionStore;
import com.alrivo.runtime.containers.DataValidationWrapper;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorCollector;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.uuid.UUID;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A deployed object of an application, run on this node from its meta object. It belongs to the
 * flow that deployed it; an application's own flow belongs to none.
 */
public abstract class FlowComponent
{
    /**
     * Shared by all instances; the subclasses declare their own loggers.
     */
    private static final Logger logger = LogManager.getLogger(FlowComponent.class);

    private final BaseServer srv;
    private final MetaInfo.MetaObject metaInfo;
    private Flow flow;
    private volatile Thread processThread;
    private volatile boolean paused;
    private int validationCount;
    private com.alrivo.event.Event validationFirst;
    private com.alrivo.event.Event validationLast;
    /**
     * Starts at construction, so the first validation window runs from when the component was
     * created.
     */
    private long validationStart = System.currentTimeMillis();

    /**
     * Time of the previous monitoring round, null before the first.
     */
    protected Long prevTimeStamp = null;

    public FlowComponent(BaseServer srv, MetaInfo.MetaObject metaInfo)
    {
        this.srv = srv;
        this.metaInfo = metaInfo;
    }

    public BaseServer srv()
    {
        return srv;
    }

    public MetaInfo.MetaObject getMetaInfo()
    {
        return metaInfo;
    }

    public UUID getMetaID()
    {
        return metaInfo.getUuid();
    }

    public String getMetaName()
    {
        return metaInfo.getName();
    }

    public String getMetaFullName()
    {
        return metaInfo.getFullName();
    }

    public EntityType getMetaType()
    {
        return metaInfo.getType();
    }

    /**
     * The flow that deployed this component, null for an application's own flow.
     */
    public Flow getFlow()
    {
        return flow;
    }

    void setFlow(Flow flow)
    {
        this.flow = flow;
    }

    /**
     * The application's flow that this component runs in.
     */
    public Flow getTopLevelFlow()
    {
        FlowComponent c = this;
        // Walks up the owning flows. A topmost component that is not itself a Flow yields null.
        while (c.getFlow() != null)
            c = c.getFlow();
        return c instanceof Flow ? (Flow) c : null;
    }

    /**
     * The number of components that publish to this one.
     */
    public int getInDegree()
    {
        Flow app = getTopLevelFlow();
        // A component outside any application counts as having no inputs.
        return app == null ? 0 : app.countInputs(getMetaInfo());
    }

    /**
     * Passes an event on to whatever this component publishes to; a component with no output
     * publishes nothing.
     */
    public void publish(ITaskEvent event) throws Exception
    {
    }

    /**
     * Told of the configuration of an adapter upstream; components that depend on it override this.
     */
    public void notifyUpstreamConfig(AdapterConfigCommandEvent event)
    {
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public boolean isPaused()
    {
        return paused;
    }

    /**
     * Sends on what this component holds back; a component that holds nothing back has nothing to do.
     */
    public void flush() throws Exception
    {
    }

    /**
     * The positions this component has reached, empty for a component that keeps none.
     */
    public ComponentCheckpoint getCheckpoint()
    {
        return new ComponentCheckpoint(System.currentTimeMillis(), getMetaID());
    }

    public String getSummarizedPosition()
    {
        return getMetaFullName() + ": " + getCheckpoint();
    }

    public void close() throws Exception
    {
    }

    /**
     * Adds the readings particular to this kind of component to a monitoring round.
     */
    public void addSpecificMonitorEvents(MonitorEventsCollection monEvs)
    {
    }

    /**
     * Adds the input (or output) count of a round and its change since the previous total (null in
     * the first round) as count and rate readings; gives the count, the next round's previous total.
     */
    protected Long addCountEvents(MonitorEventsCollection monEvs, Long it, Long prevTotal, MonitorEvent.Type countType,
            MonitorEvent.Type rateType)
    {
        monEvs.add(countType, it);
        // In the first round there is no previous total, so the whole count is this period's.
        // Totals of 100 and then 250 give 100 and then 150.
        monEvs.add(MonitorEvent.Type.EVENTS_PER_TIMEPERIOD, prevTotal == null ? it : it - prevTotal);
        // The first round has no previous time, so it adds no rate readings.
        if (prevTimeStamp != null) {
            // A missing previous total counts as zero.
            Float rate = monEvs.getRate(it, prevTotal == null ? 0L : prevTotal);
            monEvs.add(rateType, rate);
            monEvs.add(MonitorEvent.Type.RATE, rate);
        }
        return it;
    }

    /**
     * This component's readings of a monitoring round; the round's time is remembered for the
     * next round's rates.
     */
    public MonitorEventsCollection addMonitorEvents(long timeStamp, UUID serverID)
    {
        // The previous round's time is passed in before it is overwritten, so this round's rates
        // cover the time between the two rounds.
        MonitorEventsCollection monEvs = new MonitorEventsCollection(timeStamp, prevTimeStamp, serverID, getMetaID());
        addSpecificMonitorEvents(monEvs);
        // Set only after the specific readings are added, so addCountEvents still sees the
        // previous round's time during this round.
        prevTimeStamp = Long.valueOf(timeStamp);
        return monEvs;
    }

    /**
     * Marks the current thread as the one processing this component's events.
     */
    public void setProcessThread()
    {
        processThread = Thread.currentThread();
    }

    public void resetProcessThread()
    {
        processThread = null;
    }

    /**
     * Reports a failure of this or another component of the application: it is logged, reported as
     * an issue of the component to monitoring and, when the app manager runs the application, to
     * the app manager, which stops the application in CRASH.
     */
    public void notifyAppMgr(EntityType entityType, String entityName, UUID entityId, Exception exception,
            String relatedActivity, Object... relatedObjects)
    {
        StringBuilder msg = new StringBuilder();
        msg.append(relatedActivity).append(' ').append(entityType).append(' ').append(entityName);
        // Varargs may arrive as an explicit null as well as empty; both leave the list out of the
        // message.
        if (relatedObjects != null && relatedObjects.length > 0)
            msg.append(' ').append(Arrays.toString(relatedObjects));
        msg.append(": ").append(exception);
        logger.error(msg.toString(), exception);
        MonitorCollector.reportIssue(entityId, msg.toString());
        Flow app = getTopLevelFlow();
        if (app != null)
            NotifyExceptionStore.getInstance().notify(this, exception,
                    app.getNodeManager() == null ? 0 : app.getNodeManager().getEpochNumber(), relatedActivity, null);
        // Only a node manager is told the component failed; otherwise the failure is just logged
        // and reported.
        if (app != null && app.getNodeManager() != null)
            app.getNodeManager().componentFailed(ExceptionType.getExceptionType(exception, entityType), msg.toString());
    }

    /**
     * Counts the events of a batch for the next data validation of this component.
     */
    protected void countForDataValidation(ITaskEvent event)
    {
        // An empty batch changes nothing, so the lock is not taken.
        if (event.batch().size() == 0)
            return;
        // Guarded together with getDataValidationStats, so a reset never splits a batch's count
        // from its first and last event.
        synchronized (this) {
            for (WAEvent e : event.batch()) {
                validationCount++;
                // Every event is counted, but only Event data becomes first or last. The count can
                // therefore be nonzero while first and last stay null.
                if (e.data instanceof com.alrivo.event.Event) {
                    if (validationFirst == null)
                        validationFirst = (com.alrivo.event.Event) e.data;
                    validationLast = (com.alrivo.event.Event) e.data;
                }
            }
        }
    }

    /**
     * What this component counted since its previous data validation; the count starts anew.
     */
    public List<DataValidationWrapper> getDataValidationStats(DataValidationEvent command)
    {
        // One instant both ends this window and starts the next, so no time falls between them.
        long now = System.currentTimeMillis();
        DataValidationWrapper stats;
        synchronized (this) {
            stats = new DataValidationWrapper(getMetaID(), validationCount, validationFirst, validationLast,
                    validationStart, now);
            validationCount = 0;
            validationFirst = null;
            validationLast = null;
            validationStart = now;
        }
        return Collections.singletonList(stats);
    }

    @Override
    public String toString()
    {
        return getMetaType() + " " + getMetaFullName();
    }
}
