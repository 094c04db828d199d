/*
 * Loads a target's adapter through Source.loadAdapter and, in connectParts, finds the publisher of
 * its input stream. start initializes the adapter and then subscribes to that publisher under link
 * 0, and stop unsubscribes. Each data batch received is counted for monitoring and data
 * validation, its source lag entry is read before the adapter gets it, and after the adapter
 * returns it is metered and a lag entry is computed for each SimpleEvent. Commands are performed
 * on the target and never reach the adapter.
 */
package com.alrivo.runtime.components;

import com.alrivo.event.SimpleEvent;
import com.alrivo.metering.trackers.ConsumptionCounter;
import com.alrivo.proc.BaseProcess;
import com.alrivo.proc.events.commands.TaldadexCommandEvent;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.lee.LeeMonitorMetrics;
import com.alrivo.runtime.lee.TargetLeeHelper;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.uuid.UUID;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A target on this node: it subscribes to its input stream while running and hands each event that
 * arrives to its adapter.
 */
public class Target extends FlowComponent implements Subscriber, Compound, Restartable
{
    private final MetaInfo.Target targetInfo;
    private final BaseProcess adapter;
    /**
     * Set by connectParts, which must run before start subscribes to it.
     */
    private Publisher dataSource;
    private volatile boolean running = false;
    private final AtomicLong inputTotal = new AtomicLong();
    private Long prevInputTotal = null;
    private final ConsumptionCounter consumptionCounter = new ConsumptionCounter(this);
    private final TargetLeeHelper leeHelper;

    public Target(MetaInfo.Target targetInfo, BaseServer srv) throws Exception
    {
        super(srv, targetInfo);
        this.targetInfo = targetInfo;
        this.adapter = Source.loadAdapter(targetInfo.adapterClassName, targetInfo);
        this.adapter.setFlowComponent(this);
        this.leeHelper = new TargetLeeHelper(this);
    }

    public TargetLeeHelper getLeeHelper()
    {
        return leeHelper;
    }

    /**
     * The batches this target has taken, for metering.
     */
    public long getConsumptionCount()
    {
        return consumptionCounter.getCount();
    }

    public BaseProcess getAdapter()
    {
        return adapter;
    }

    @Override
    public void connectParts(Flow flow) throws Exception
    {
        UUID in = flow.getInputStreamOf(targetInfo);
        if (in == null)
            throw new IllegalStateException("Target " + getMetaFullName() + " has no input stream");
        dataSource = flow.getPublisher(in);
    }

    @Override
    public void receive(int linkID, ITaskEvent event) throws Exception
    {
        // A command stops here and is neither counted nor given to the adapter.
        if (event instanceof TaldadexCommandEvent) {
            ((TaldadexCommandEvent) event).performCommand(this);
            return;
        }
        // The thread delivering the batch is marked as this target's process thread on every call.
        setProcessThread();
        inputTotal.addAndGet(event.batch().size());
        countForDataValidation(event);
        // Read before the adapter takes the batch, so the source's lag entry is known when the
        // target's is computed.
        leeHelper.extractSourceLeeEntry(event);
        adapter.receive(linkID, event);
        // Metered only after the adapter returns; if it throws, the batch is not metered and no
        // lag entry is computed.
        consumptionCounter.count(event);
        for (WAEvent ev : event.batch())
            if (ev.data instanceof SimpleEvent)
                leeHelper.computeTargetLeeEntry(((SimpleEvent) ev.data).get_wa_SimpleEvent_ID());
    }

    @Override
    public synchronized void start() throws Exception
    {
        if (running)
            return;
        // Requires the target to sit inside an application's flow; metering starts only under a
        // node manager.
        if (getTopLevelFlow().getNodeManager() != null)
            consumptionCounter.initialize();
        // No restart position is passed, unlike a source, so a target's adapter is started from
        // its properties alone.
        adapter.init(new LinkedHashMap<String, Object>(targetInfo.getProperties()), new LinkedHashMap<String, Object>(), getMetaID(), null);
        running = true;
        leeHelper.init();
        // Subscribing comes last, after the adapter is initialized, so no event arrives before the
        // adapter is ready.
        BaseServer.subscribe(dataSource, new Link(this));
    }

    @Override
    public synchronized void stop() throws Exception
    {
        if (!running)
            return;
        running = false;
        leeHelper.close();
        // Unsubscribing stops further deliveries before the process thread mark is cleared.
        BaseServer.unsubscribe(dataSource, this);
        resetProcessThread();
    }

    @Override
    public boolean isRunning()
    {
        return running;
    }

    @Override
    public void close() throws Exception
    {
        stop();
        adapter.close();
    }

    @Override
    public void addSpecificMonitorEvents(MonitorEventsCollection monEvs)
    {
        Long it = addCountEvents(monEvs, inputTotal.get(), prevInputTotal, MonitorEvent.Type.INPUT,
                MonitorEvent.Type.INPUT_RATE);
        // The end-to-end lag is added only when there is a non-empty reading for this round.
        LeeMonitorMetrics lee = leeHelper.getLagEnd2End();
        if (lee != null && !lee.isEmpty())
            monEvs.add(MonitorEvent.Type.LAG_END2END, lee);
        prevInputTotal = it;
    }
}
