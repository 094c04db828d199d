/*
 * Hosts a user-supplied processor class inside a flow and carries events between it and the flow.
 * The constructor loads the class named in the metadata, checks that it extends
 * TaldadexOpenProcessor, creates it through its public no-argument constructor and initialises it
 * with the configured properties. connectParts must run before start: it resolves the input
 * publishers, the output channel and the enrichment caches, and hands the caches to the task
 * wrapped as ranges. start starts the task and then subscribes to each input; receive either runs
 * a command event against this component or gives the event to the task, and the task's output
 * returns through doOutput to the output channel. stop unsubscribes, and close stops and then
 * closes the task.
 */
package com.alrivo.runtime.components.openprocessor;

import com.alrivo.classloading.WALoader;
import com.alrivo.historicalcache.BaseCache;
import com.alrivo.intf.SmsInitialLoader;
import com.alrivo.proc.events.commands.TaldadexCommandEvent;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.components.Compound;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.Link;
import com.alrivo.runtime.components.Publisher;
import com.alrivo.runtime.components.Restartable;
import com.alrivo.runtime.components.Subscriber;
import com.alrivo.runtime.containers.Batch;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.IRange;
import com.alrivo.runtime.containers.Range;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.CQExecutionPlan;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

/**
 * An open processor on this node: the user's processor class runs on each event of its input
 * streams, looking up its enrichment caches, and what it sends goes to its output stream.
 */
public class OpenProcessor extends FlowComponent implements Subscriber, Compound, Restartable
{
    /**
     * Metadata this component was built from: class name, properties, data sources, output stream
     * id and enrichment ids.
     */
    private final MetaInfo.OpenProcessor info;
    /**
     * One instance per component, kept across stop and start; only close releases it.
     */
    private final TaldadexOpenProcessor task;
    /**
     * Publishers in the order of info.dataSources, so list index i is the link id used when
     * subscribing to the i-th data source; rebuilt by each connectParts.
     */
    private final List<Publisher> inputs = new ArrayList<Publisher>();
    /**
     * Null until connectParts runs, so publishing before then fails with a NullPointerException.
     */
    private Channel output;
    /**
     * Volatile so isRunning sees the latest value without taking the lock; start and stop change
     * it only while holding this object's monitor.
     */
    private volatile boolean running = false;

    public OpenProcessor(MetaInfo.OpenProcessor info, BaseServer srv) throws Exception
    {
        super(srv, info);
        this.info = info;
        // The class is loaded through WALoader's loader, not through the loader of this class.
        Class<?> c = WALoader.get().loadClass(info.adapterClassName);
        // Checking before creating the instance turns a wrong class into an error that names the
        // component and the class, instead of a ClassCastException on the cast below.
        if (!TaldadexOpenProcessor.class.isAssignableFrom(c))
            throw new IllegalArgumentException("Open processor " + info.getFullName() + ": " + info.adapterClassName
                    + " does not extend " + TaldadexOpenProcessor.class.getName());
        // getConstructor finds only a public no-argument constructor; any exception it or the
        // constructor throws leaves this component unbuilt.
        this.task = (TaldadexOpenProcessor) c.getConstructor().newInstance();
        // The back-reference is set before init, so the task already has its component when init
        // runs.
        this.task.setOpenProcessor(this);
        this.task.init(info.properties);
    }

    /**
     * The user's processor.
     */
    public TaldadexOpenProcessor getTask()
    {
        return task;
    }

    /**
     * Whether the user's processor loads a migration's initial data, counting what it reads and writes.
     */
    public boolean isSmsInitialLoader()
    {
        return task instanceof SmsInitialLoader;
    }

    /**
     * Whether the application keeps recovery positions, so that output carries its input's position.
     */
    public boolean isRecoveryEnabled()
    {
        // Recovery counts as enabled only when a top-level flow exists, its metadata is a
        // MetaInfo.Flow and its recovery type is above 0; for example a recovery type of 0 gives
        // false.
        Flow app = getTopLevelFlow();
        return app != null && app.getMetaInfo() instanceof MetaInfo.Flow
                && ((MetaInfo.Flow) app.getMetaInfo()).getRecoveryType() > 0;
    }

    @Override
    public void connectParts(Flow flow) throws Exception
    {
        // Clearing first lets connectParts run again without duplicating publishers, which would
        // otherwise make start subscribe twice to the same input.
        inputs.clear();
        for (CQExecutionPlan.DataSource ds : info.dataSources)
            inputs.add(flow.getPublisher(ds.getDataSourceID()));
        // The output stream is looked up as a publisher and only its channel is kept, since
        // publish writes straight to that channel.
        output = flow.getPublisher(info.outputStream).getChannel();
        // The array has the same length and order as info.enrichments.
        IRange[] enrichments = new IRange[info.enrichments.size()];
        for (int i = 0; i < enrichments.length; i++) {
            UUID id = info.enrichments.get(i);
            Object cache = flow.getComponent(id);
            // A component that is not a BaseCache, or a null lookup result (instanceof is false
            // for null), stops wiring here with inputs and output already set but no enrichments
            // given to the task.
            if (!(cache instanceof BaseCache))
                throw new IllegalStateException("Open processor " + getMetaFullName() + ": enrichment " + id
                        + " is not a cache deployed with it");
            // Each cache gets its own Range, which holds the cache transaction id between
            // beginTransaction and endTransaction.
            enrichments[i] = Range.createRange((BaseCache) cache);
        }
        task.setEnrichmentComponent(enrichments);
    }

    @Override
    public void receive(int linkID, ITaskEvent event) throws Exception
    {
        // Command events act on this component and are never passed to the task.
        if (event instanceof TaldadexCommandEvent) {
            ((TaldadexCommandEvent) event).performCommand(this);
            return;
        }
        // Called before every task run; stop undoes it with resetProcessThread.
        setProcessThread();
        // The event is set on the task and then the task is run, once for each data event
        // received.
        task.setEvent(event);
        task.run();
    }

    @Override
    public void publish(ITaskEvent event) throws Exception
    {
        output.publish(event);
    }

    /**
     * Lets the task send output without declaring checked exceptions: runtime exceptions pass
     * through unchanged, and checked ones are wrapped in an IllegalStateException that names the
     * component and keeps the cause.
     */
    public void doOutput(ITaskEvent event)
    {
        try {
            publish(event);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Open processor " + getMetaFullName() + " cannot send its output", e);
        }
    }

    /**
     * Added and removed events travel together in one OutputEvent; a null list becomes an empty
     * batch.
     */
    public void doOutput(List<WAEvent> added, List<WAEvent> removed)
    {
        doOutput(new OutputEvent(added, removed));
    }

    @Override
    public synchronized void start() throws Exception
    {
        // Calling start while running does nothing.
        if (running)
            return;
        // The task starts before running is set and before any subscription exists, so no event
        // reaches receive first; if task.start throws, nothing is subscribed and start can be
        // called again.
        task.start();
        running = true;
        // Link i pairs this component with the publisher at index i of inputs.
        for (int i = 0; i < inputs.size(); i++)
            BaseServer.subscribe(inputs.get(i), new Link(this, i));
    }

    @Override
    public synchronized void stop() throws Exception
    {
        // Calling stop when not running does nothing, which also makes close safe to call after
        // stop.
        if (!running)
            return;
        // The flag is cleared before unsubscribing, so isRunning already reports false while the
        // subscriptions are being removed.
        running = false;
        for (Publisher p : inputs)
            BaseServer.unsubscribe(p, this);
        // Undone only after every input is unsubscribed, pairing with setProcessThread in receive.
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
        // Inputs are unsubscribed before the task is closed.
        stop();
        task.close();
    }

    /**
     * A task event carrying both the added and the removed events from one call of doOutput.
     */
    private static final class OutputEvent extends TaskEvent
    {
        private static final long serialVersionUID = 1895302367510932645L;
        private final List<WAEvent> added;
        private final List<WAEvent> removed;

        OutputEvent(List<WAEvent> added, List<WAEvent> removed)
        {
            // Both lists are copied, so later changes to the caller's lists do not reach the
            // event; null becomes an empty list.
            this.added = added == null ? new ArrayList<WAEvent>() : new ArrayList<WAEvent>(added);
            this.removed = removed == null ? new ArrayList<WAEvent>() : new ArrayList<WAEvent>(removed);
        }

        @Override
        public IBatch<WAEvent> batch()
        {
            // Batch.asBatch does not copy, so the batch is a view of this event's private list.
            return Batch.asBatch(added);
        }

        @Override
        public IBatch<WAEvent> removedBatch()
        {
            return Batch.asBatch(removed);
        }
    }
}
