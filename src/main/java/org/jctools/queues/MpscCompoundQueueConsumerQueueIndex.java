/*
 * Adds consumer-side fields to the compound queue: an unsynchronized consumer sub-queue index, and
 * an initially empty atomic thread reference.
 */
package org.jctools.queues;

import java.util.concurrent.atomic.AtomicReference;

abstract class MpscCompoundQueueConsumerQueueIndex<E> extends MpscCompoundQueueMidPad<E> {


    int consumerQueueIndex;
    
    protected volatile AtomicReference<Thread> emptyWaiter = new AtomicReference<Thread>();
    
    public MpscCompoundQueueConsumerQueueIndex(int queueCapacity, int queueParallelism) {
        super(queueCapacity, queueParallelism);
    }

	
}
