package com.alrivo.runtime.containers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the task events that carry data. It holds no fields of its own; subclasses write theirs
 * after calling write and read here. Nothing is removed unless a subclass says otherwise.
 */
public abstract class TaskEvent implements ITaskEvent, Serializable, KryoSerializable {
    private static final long serialVersionUID = -1203460914741624786L;

    /**
     * @return a task event whose batch holds the given events, in order
     */
    public static TaskEvent createStreamEvent(List<WAEvent> events) {
        // The list is copied, so later changes to it do not reach the event. A null list throws.
        return new ListTaskEvent(events);
    }

    /**
     * @return an event that hands a new subscriber the state of an enrichment component; it
     *         carries no events
     */
    public static TaskEvent createWindowStateEvent(IRange range) {
        // The range is stored as given, not copied.
        return new WindowStateEvent(range);
    }

    @Override
    public abstract IBatch<WAEvent> batch();

    @Override
    public IBatch<WAEvent> removedBatch() {
        return Batch.emptyBatch();
    }

    /**
     * The base writes and reads nothing, so a subclass's bytes start at the front of the stream.
     */
    @Override
    public void write(Kryo kryo, Output output) {
    }

    @Override
    public void read(Kryo kryo, Input input) {
    }

    private static final class ListTaskEvent extends TaskEvent {
        private static final long serialVersionUID = 5150227262496700916L;
        private List<WAEvent> events;

        @SuppressWarnings("unused")
        private ListTaskEvent() {
        }

        ListTaskEvent(List<WAEvent> events) {
            this.events = new ArrayList<WAEvent>(events);
        }

        @Override
        public IBatch<WAEvent> batch() {
            return Batch.asBatch(events);
        }

        @Override
        public void write(Kryo kryo, Output output) {
            super.write(kryo, output);
            // The count goes first as a variable-length positive int, and read uses it to size its
            // loop. For example, 3 events take one byte for the count.
            output.writeInt(events.size(), true);
            for (WAEvent event : events) {
                event.write(kryo, output);
            }
        }

        @Override
        public void read(Kryo kryo, Input input) {
            super.read(kryo, input);
            int size = input.readInt(true);
            // The list is sized from the stream's count. Each event is read into a fresh WAEvent.
            events = new ArrayList<WAEvent>(size);
            for (int i = 0; i < size; i++) {
                WAEvent event = new WAEvent();
                event.read(kryo, input);
                events.add(event);
            }
        }
    }

    /**
     * Hands a subscriber the state of an enrichment component, to look records up in.
     */
    public static final class WindowStateEvent extends TaskEvent {
        private static final long serialVersionUID = -4720183925590134772L;
        /**
         * The range is transient and is not written by write. It survives only within one JVM, and
         * after Java deserialisation it is null.
         */
        private final transient IRange range;

        WindowStateEvent(IRange range) {
            this.range = range;
        }

        public IRange getRange() {
            return range;
        }

        @Override
        public IBatch<WAEvent> batch() {
            // No events are carried, so subscribers that iterate the batch see nothing. The state
            // travels in getRange.
            return Batch.emptyBatch();
        }
    }
}
