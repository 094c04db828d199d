/*
 * Builds a source's adapter from its class name and runs it on a daemon thread that repeatedly
 * calls the adapter's receive. The adapter hands its events back through publish, which counts
 * each data batch for monitoring, data validation, metering and lag before passing it to the
 * output stream's channel; command events go through uncounted. connectParts must run before start
 * or publish, since the output channel is null until then. On start, an application with recovery
 * gives the adapter the position from its last checkpoint. pauseReading blocks the reading loop on
 * a shared lock, and stop interrupts the thread and waits for it.
 */
package com.alrivo.runtime.components;

import com.alrivo.classloading.WALoader;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.metering.trackers.ConsumptionCounter;
import com.alrivo.proc.BaseProcess;
import com.alrivo.proc.SourceProcess;
import com.alrivo.proc.events.commands.TaldadexCommandEvent;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.StatusDataStore;
import com.alrivo.recovery.ApplicationCheckpoint;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.recovery.SourcePositionUtil;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.channels.DistributedChannel;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.lee.SourceLeeHelper;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;
import com.alrivo.web.api.RollupMonMetricsAPI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A source on this node: it runs its adapter on a thread of its own and publishes what the adapter
 * sends to the channel of its output stream.
 */
public class Source extends FlowComponent implements Publisher, Compound, Restartable
{
    private static final Logger logger = LogManager.getLogger(Source.class);

    /**
     * Compared with the full name of the top-level flow in isMonitorAppSource.
     */
    private static final String MONITOR_SOURCE_APP = "Global.MonitoringSourceApp";

    private final MetaInfo.Source sourceInfo;
    private final BaseProcess adapter;
    private Channel output;
    /**
     * Volatile because the reading thread checks it on each loop without taking the component's
     * lock.
     */
    private volatile boolean running = false;
    private volatile boolean readingPaused = false;
    /**
     * The reading loop holds this lock around each adapter read and waits on it while
     * readingPaused is set; pauseReading notifies on it.
     */
    private final Object reading = new Object();
    private Thread thread;
    /**
     * Atomic because the reading thread adds to it in publish while monitoring rounds read it from
     * another thread.
     */
    private final AtomicLong outputTotal = new AtomicLong();
    private Long prevOutputTotal = null;
    private final ConsumptionCounter consumptionCounter = new ConsumptionCounter(this);
    private final SourceLeeHelper leeHelper;

    /**
     * Fetches, on a server, the monitoring totals of a source kept by the rollup metrics app.
     */
    public static class RemoteRollupMonMetrics implements RemoteCall<List<RollupMonMetricsAPI.RollupMonMetricsForInit>>
    {
        private static final long serialVersionUID = -3712398842374510563L;
        private final MetaInfo.Source sourceInfo;

        public RemoteRollupMonMetrics(MetaInfo.Source sourceInfo)
        {
            this.sourceInfo = sourceInfo;
        }

        @Override
        public List<RollupMonMetricsAPI.RollupMonMetricsForInit> call() throws Exception
        {
            // Runs with the token of the security manager on the server where the call executes.
            return new RollupMonMetricsAPI().getCurrentMonMetricsForComponent(WASecurityManager.get().getTOKEN(),
                    sourceInfo.getFullName(), EntityType.SOURCE);
        }
    }

    public Source(MetaInfo.Source sourceInfo, BaseServer srv) throws Exception
    {
        super(srv, sourceInfo);
        this.sourceInfo = sourceInfo;
        // An adapter that cannot be loaded makes the construction of the source fail.
        this.adapter = loadAdapter(sourceInfo.adapterClassName, sourceInfo);
        this.adapter.setFlowComponent(this);
        this.leeHelper = new SourceLeeHelper(this);
    }

    /**
     * Also used by Target. A null class name, a class that cannot be found and a class that is not
     * a BaseProcess each fail with a message naming the component; the class needs a public
     * no-argument constructor.
     */
    static BaseProcess loadAdapter(String className, MetaInfo.MetaObject info) throws Exception
    {
        if (className == null)
            throw new IllegalArgumentException(info.getType() + " " + info.getFullName() + " names no adapter");
        Class<?> c;
        try {
            c = WALoader.get().loadClass(className);
        } catch (ClassNotFoundException e) {
            // Rethrown with the component named and the original as cause.
            throw new ClassNotFoundException("Adapter " + className + " of " + info.getType() + " "
                    + info.getFullName() + " not found", e);
        }
        if (!BaseProcess.class.isAssignableFrom(c))
            throw new IllegalArgumentException("Adapter " + className + " of " + info.getType() + " "
                    + info.getFullName() + " is not a " + BaseProcess.class.getName());
        return (BaseProcess) c.getConstructor().newInstance();
    }

    public BaseProcess getAdapter()
    {
        return adapter;
    }

    /**
     * Whether this source belongs to the application that gathers the cluster's monitoring data.
     */
    public boolean isMonitorAppSource()
    {
        Flow app = getTopLevelFlow();
        return app != null && MONITOR_SOURCE_APP.equals(app.getMetaFullName());
    }

    /**
     * Whether the output stream holds as many events as it can until its subscribers take them.
     */
    public boolean isBackPressured()
    {
        // Only a DistributedChannel reports being full, so any other channel, or none before
        // connectParts, counts as not back-pressured.
        return output instanceof DistributedChannel && ((DistributedChannel) output).isFull();
    }

    /**
     * Sends a command down the flow from this source, behind the events already sent.
     */
    public void injectCommandEvent(TaldadexCommandEvent event) throws Exception
    {
        // Goes through publish, so a paused source drops the command too, but it is not counted as
        // output.
        publish(event);
    }

    @Override
    public ComponentCheckpoint getCheckpoint()
    {
        // An adapter that is a SourceProcess reports its own positions; any other gets the empty
        // checkpoint of the base class.
        return adapter instanceof SourceProcess ? ((SourceProcess) adapter).getCheckpoint() : super.getCheckpoint();
    }

    @Override
    public Channel getChannel()
    {
        return output;
    }

    @Override
    public void connectParts(Flow flow) throws Exception
    {
        UUID out = flow.getOutputStreamOf(sourceInfo);
        if (out == null)
            throw new IllegalStateException("Source " + getMetaFullName() + " has no output stream");
        // The output is the channel of the stream's publisher, looked up in the same flow.
        output = flow.getPublisher(out).getChannel();
    }

    @Override
    public void publish(ITaskEvent event) throws Exception
    {
        // The event is dropped, not held back, which is why pauseReading exists for pausing
        // without loss.
        if (isPaused())
            return;
        if (!(event instanceof TaldadexCommandEvent)) {
            // Counts events, not batches: a batch of 3 adds 3 to the output total.
            outputTotal.addAndGet(event.batch().size());
            countForDataValidation(event);
            consumptionCounter.count(event);
            leeHelper.addLeeEntry(event);
        }
        // Commands reach the channel as well, in order with the data.
        output.publish(event);
    }

    /**
     * Where the source of an application with recovery reads again: its position in the
     * application's last checkpoint, taken as a reconnect takes it.
     */
    private SourcePosition restartPosition() throws MetaDataRepositoryException
    {
        Flow app = getTopLevelFlow();
        // With no top-level flow or a recovery type of zero or less, the adapter gets a null
        // position.
        if (app == null || ((MetaInfo.Flow) app.getMetaInfo()).getRecoveryType() <= 0)
            return null;
        ApplicationCheckpoint checkpoint = StatusDataStore.getInstance().getApplicationCheckpoint(app.getMetaID());
        // No stored checkpoint for the application, or none for this source in it, also gives
        // null.
        ComponentCheckpoint c = checkpoint == null ? null : checkpoint.getComponentCheckpoints().get(getMetaID());
        if (c == null)
            return null;
        // Adapters that need a per-partition position get the partitioned form of the highest
        // position found.
        return adapter instanceof SourceProcess && ((SourceProcess) adapter).requiresPartitionedSourcePosition()
                ? SourcePositionUtil.getHighPartitionedSourcePosition(getMetaID(), c.getCheckpointStemmas())
                : SourcePositionUtil.getHighSourcePosition(getMetaID(), c.getCheckpointStemmas());
    }

    @Override
    public synchronized void start() throws Exception
    {
        // Calling start again while running does nothing.
        if (running)
            return;
        // Requires the source to sit inside an application's flow; metering starts only when a
        // node manager runs it.
        if (getTopLevelFlow().getNodeManager() != null)
            consumptionCounter.initialize();
        // The properties are copied into new maps so the adapter does not work on the meta
        // object's own map. restartPosition can throw here, before running is set, leaving the
        // source stopped.
        adapter.init(new LinkedHashMap<String, Object>(sourceInfo.getProperties()),
                new LinkedHashMap<String, Object>(), getMetaID(), null, restartPosition(), false, getTopLevelFlow());
        if (adapter instanceof SourceProcess)
            ((SourceProcess) adapter).onDeploy(sourceInfo);
        // Clears a pause left over from before a stop, so a restarted source reads at once.
        readingPaused = false;
        // Set before the thread starts, or its loop would end on its first check.
        running = true;
        leeHelper.init();
        thread = new Thread(() -> {
            setProcessThread();
            try {
                while (running && !Thread.currentThread().isInterrupted())
                    synchronized (reading) {
                        while (readingPaused)
                            reading.wait();
                        // Each call reads whatever the adapter has, on link 0 with no event passed
                        // in.
                        adapter.receive(0, (com.alrivo.event.Event) null);
                    }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; an interrupt from stop ends the thread without a
                // report.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // A failure after stop has cleared running is not reported, since it may come from
                // the interrupt.
                if (running)
                    notifyAppMgr(getMetaType(), getMetaFullName(), getMetaID(), e, "Running source");
            } finally {
                resetProcessThread();
            }
        }, "Source-" + getMetaFullName());
        // A daemon, so a reading thread never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() throws Exception
    {
        if (!running)
            return;
        // Cleared first, so the loop ends and failures caused by the interrupt are not reported.
        running = false;
        leeHelper.close();
        Thread t = thread;
        thread = null;
        // When stop runs on the reading thread itself, joining would wait the full 5 seconds and
        // then warn, so the join is skipped.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            // Waits up to 5 seconds; an adapter that ignores the interrupt leaves the thread
            // running after the warning.
            t.join(5000);
            if (t.isAlive())
                logger.warn("Source {} did not stop within 5 seconds", getMetaFullName());
        }
    }

    /**
     * Stops the reading of the adapter, once what it read last is sent on, or lets it read again.
     * Unlike a paused component, which publishes nothing, it loses no event it read.
     */
    public void pauseReading(boolean pause)
    {
        // Set before the lock is taken; notifyAll wakes a waiting loop to check the flag again, so
        // it resumes after false and keeps waiting after true.
        readingPaused = pause;
        synchronized (reading) {
            reading.notifyAll();
        }
    }

    @Override
    public boolean isRunning()
    {
        return running;
    }

    /**
     * The batches this source has sent, for metering.
     */
    public long getConsumptionCount()
    {
        return consumptionCounter.getCount();
    }

    @Override
    public void close() throws Exception
    {
        // Stopping first means the reading thread has ended, or been waited for, before the
        // adapter closes.
        stop();
        adapter.close();
        if (adapter instanceof SourceProcess)
            ((SourceProcess) adapter).onUndeploy();
    }

    @Override
    public void addSpecificMonitorEvents(MonitorEventsCollection monEvs)
    {
        // addCountEvents returns the current total, which becomes the next round's previous total.
        Long ot = addCountEvents(monEvs, outputTotal.get(), prevOutputTotal, MonitorEvent.Type.OUTPUT,
                MonitorEvent.Type.OUTPUT_RATE);
        adapter.publishMonitorEvents(monEvs);
        prevOutputTotal = ot;
    }
}
