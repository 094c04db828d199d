package com.alrivo.runtime.containers;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A batch of runtime events. Subclasses give the iteration and the size; the static factories wrap
 * a single event or a list.
 */
public abstract class Batch implements IBatch<WAEvent> {

    /**
     * A single shared instance backs every empty batch. It wraps an immutable list, so it cannot
     * be filled by mistake.
     */
    private static final Batch EMPTY = new ListBatch(Collections.<WAEvent>emptyList());

    public static Batch asBatch(WAEvent event) {
        // The singleton list is immutable. A null event still gives a batch of size 1 whose
        // first() is null.
        return new ListBatch(Collections.singletonList(event));
    }

    /**
     * The list is not copied.
     */
    public static Batch asBatch(List<WAEvent> events) {
        return new ListBatch(events);
    }

    public static Batch emptyBatch() {
        return EMPTY;
    }

    /**
     * This walks the iterator. ListBatch overrides it with an index read.
     */
    @Override
    public WAEvent first() {
        Iterator<WAEvent> it = iterator();
        return it.hasNext() ? it.next() : null;
    }

    private static final class ListBatch extends Batch {
        private final List<WAEvent> events;

        ListBatch(List<WAEvent> events) {
            this.events = events;
        }

        @Override
        public Iterator<WAEvent> iterator() {
            return events.iterator();
        }

        @Override
        public int size() {
            return events.size();
        }

        @Override
        public WAEvent first() {
            return events.isEmpty() ? null : events.get(0);
        }
    }
}
