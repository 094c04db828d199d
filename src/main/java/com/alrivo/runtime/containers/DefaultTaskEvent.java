/*
 * Wraps a single WAEvent as a task event whose batch holds just that event and whose removed batch
 * is the empty one from TaskEvent. For Kryo it writes the base fields and then the event, and
 * reads them back in the same order into a new WAEvent.
 */
package com.alrivo.runtime.containers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * A task event carrying one runtime event as it is.
 */
public class DefaultTaskEvent extends TaskEvent {
    private static final long serialVersionUID = -2784526118394716290L;
    private WAEvent event;

    @SuppressWarnings("unused")
    private DefaultTaskEvent() {
    }

    public DefaultTaskEvent(WAEvent event) {
        this.event = event;
    }

    @Override
    public IBatch<WAEvent> batch() {
        return Batch.asBatch(event);
    }

    @Override
    public void write(Kryo kryo, Output output) {
        super.write(kryo, output);
        // The write order must match read below: base fields first, then the event.
        event.write(kryo, output);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        super.read(kryo, input);
        // A fresh WAEvent is filled from the input.
        event = new WAEvent();
        event.read(kryo, input);
    }
}
