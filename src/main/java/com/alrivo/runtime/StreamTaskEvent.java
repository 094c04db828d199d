/*
 * Wraps one payload and its recovery position in a WAEvent so it can travel as a task event. It
 * exposes the WAEvent as a one-element batch and serializes it with Kryo after the base TaskEvent
 * fields.
 */
package com.alrivo.runtime;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.proc.events.TaldadexParserEvent;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.runtime.containers.Batch;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.containers.WAEvent;

public class StreamTaskEvent extends TaskEvent{
    private static final long serialVersionUID = 8677542861922120067L;
    WAEvent xevent;

    public StreamTaskEvent() {

    }

    /**
     * A TaldadexParserEvent is unwrapped, so the WAEvent carries its getData() result rather than
     * the parser event itself.
     */
    public StreamTaskEvent(Object data, ImmutableStemma pos) {
        if (data instanceof TaldadexParserEvent)
            this.xevent = new WAEvent(((TaldadexParserEvent)data).getData(), pos);
        else
            this.xevent = new WAEvent(data, pos);
    }

    @Override
    public Batch batch() {
        return Batch.asBatch(this.xevent);
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // read consumes fields in the same order: base fields first, then the event.
        super.write(kryo, output);
        xevent.write(kryo, output);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        super.read(kryo, input);
        // A new WAEvent is created because the no-argument constructor leaves xevent null.
        xevent = new WAEvent();
        xevent.read(kryo, input);
    }

    public WAEvent getXevent() {
        return xevent;
    }

    public void setXevent(WAEvent xevent) {
        this.xevent = xevent;
    }
}
