/*
 * Passes everything a stream gets to one DistributedChannel, which forwards it to the stream's
 * subscribers. Both receive and publish end on that channel, and its override counts the events of
 * data batches, so events that sources publish straight to the channel are counted as well. A
 * command that is received goes on only when its stream action returns true. start and stop only
 * change the flag that isRunning reports, while close also closes the channel.
 */
package com.alrivo.runtime.components;

import com.alrivo.proc.events.commands.TaldadexCommandEvent;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.channels.DistributedChannel;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEventsCollection;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A stream on this node: what is published to it, or received from the components writing to it,
 * goes to its channel and so to every subscriber of the stream.
 */
public class Stream extends FlowComponent implements PubSub, Restartable
{
    private final DistributedChannel channel;
    private volatile boolean running = false;
    private final AtomicLong inputTotal = new AtomicLong();
    private Long prevInputTotal = null;

    public Stream(MetaInfo.Stream streamInfo, BaseServer srv)
    {
        super(srv, streamInfo);
        // Sources and open processors publish to the channel itself, so the events are counted there.
        this.channel = new DistributedChannel(this) {
            @Override
            public void publish(ITaskEvent event) throws Exception
            {
                // Commands are not counted; a data batch of 4 adds 4 to the input total.
                if (!(event instanceof TaldadexCommandEvent))
                    inputTotal.addAndGet(event.batch().size());
                super.publish(event);
            }
        };
    }

    @Override
    public MetaInfo.Stream getMetaInfo()
    {
        return (MetaInfo.Stream) super.getMetaInfo();
    }

    @Override
    public Channel getChannel()
    {
        return channel;
    }

    @Override
    public void receive(int linkID, ITaskEvent event) throws Exception
    {
        if (event instanceof TaldadexCommandEvent) {
            // The command runs against this stream for the link it came on; it is passed on only
            // when that returns true.
            if (((TaldadexCommandEvent) event).performCommandForStream(this, linkID))
                publish(event);
            return;
        }
        publish(event);
    }

    @Override
    public void publish(ITaskEvent event) throws Exception
    {
        channel.publish(event);
    }

    @Override
    public boolean canReceiveDataSynchronously()
    {
        return true;
    }

    @Override
    public void start()
    {
        // Only isRunning reads the flag; receive and publish don't check it.
        running = true;
    }

    @Override
    public void stop()
    {
        running = false;
    }

    @Override
    public boolean isRunning()
    {
        return running;
    }

    @Override
    public void addSpecificMonitorEvents(MonitorEventsCollection monEvs)
    {
        // The returned current total is kept as the previous total for the next round's change and
        // rate.
        prevInputTotal = addCountEvents(monEvs, inputTotal.get(), prevInputTotal, MonitorEvent.Type.INPUT,
                MonitorEvent.Type.INPUT_RATE);
    }

    @Override
    public void close() throws Exception
    {
        stop();
        // Stopped first, then the channel is closed.
        channel.close();
    }
}
