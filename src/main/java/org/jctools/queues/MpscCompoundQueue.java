/*
 * Spreads one bounded queue over the parent's array of MpscArrayQueue instances. A producer starts
 * at the sub-queue picked by its thread id and tries the others in turn. The single consumer
 * starts at the sub-queue it last took from. Blocked producers retry in 10-microsecond parks. A
 * waiting consumer publishes itself in emptyWaiter so that the next successful offer unparks it.
 * Order holds only within each sub-queue, and size and capacity are sums over all of them.
 */
package org.jctools.queues;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * A bounded multi-producer, single-consumer queue spread over parallel array queues, one chosen by
 * the producing thread. Producers block while it is full; the one consumer parks while it is
 * empty and is woken by the next offer.
 */
public class MpscCompoundQueue<E> extends MpscCompoundQueueConsumerQueueIndex<E> implements BlockingQueue<E> {

    /**
     * 10,000 ns, that is 10 microseconds, between retries of a producer that found every sub-queue
     * full.
     */
    private static final long PARK_NANOS = 10000L;

    public MpscCompoundQueue(int capacity) {
        this(capacity, Runtime.getRuntime().availableProcessors());
    }

    public MpscCompoundQueue(int capacity, int queueParallelism) {
        super(capacity, queueParallelism);
    }

    @Override
    public boolean offer(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        // With a mask of 3, a thread whose id is 13 starts at sub-queue 1 and then tries 2, 3 and
        // 0.
        int start = (int) Thread.currentThread().getId() & parallelQueuesMask;
        for (int i = 0; i < parallelQueues; i++) {
            if (queues[(start + i) & parallelQueuesMask].offer(e)) {
                // The consumer sets emptyWaiter before its last poll. An element added in between
                // is therefore either found by that poll or followed by this unpark.
                Thread waiter = emptyWaiter.get();
                if (waiter != null) {
                    LockSupport.unpark(waiter);
                }
                return true;
            }
        }
        // False only after every sub-queue has refused the element. One sub-queue can be full
        // while others still have room.
        return false;
    }

    @Override
    public E poll() {
        // Starting where the last element came from drains one sub-queue before moving to the
        // next.
        int start = consumerQueueIndex;
        for (int i = 0; i < parallelQueues; i++) {
            int index = (start + i) & parallelQueuesMask;
            E e = queues[index].poll();
            if (e != null) {
                consumerQueueIndex = index;
                return e;
            }
        }
        return null;
    }

    @Override
    public E peek() {
        int start = consumerQueueIndex;
        for (int i = 0; i < parallelQueues; i++) {
            E e = queues[(start + i) & parallelQueuesMask].peek();
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Override
    public int size() {
        // Each sub-queue is read separately, so under concurrent use the sum is not a single
        // snapshot.
        int size = 0;
        for (MpscArrayQueue<E> q : queues) {
            size += q.size();
        }
        return size;
    }

    @Override
    public Iterator<E> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(E e) throws InterruptedException {
        while (!offer(e)) {
            // Thread.interrupted clears the flag before the exception is thrown, and the interrupt
            // is checked only after a failed offer.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            LockSupport.parkNanos(PARK_NANOS);
        }
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!offer(e)) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // Comparing by subtraction stays correct when nanoTime wraps around.
            if (System.nanoTime() - deadline >= 0) {
                return false;
            }
            LockSupport.parkNanos(PARK_NANOS);
        }
        return true;
    }

    @Override
    public E take() throws InterruptedException {
        // The deadline sum overflows, but deadline minus nanoTime wraps back to nearly
        // Long.MAX_VALUE. The wait is therefore effectively unbounded rather than already expired.
        E e = poll(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        return e;
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        // One poll comes before any interrupt check, so an element that is ready is returned even
        // to an interrupted thread.
        E e = poll();
        while (e == null) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return null;
            }
            // Registers before polling again, so an offer that lands between the failed poll and
            // the park is not missed.
            emptyWaiter.set(Thread.currentThread());
            try {
                e = poll();
                if (e == null) {
                    // The park can end early through an unpark or spuriously; the loop then polls
                    // again and recomputes the time left.
                    LockSupport.parkNanos(this, left);
                    e = poll();
                }
            } finally {
                // Cleared in finally, so producers stop unparking a thread that has left the wait,
                // even on an exception.
                emptyWaiter.set(null);
            }
        }
        return e;
    }

    @Override
    public int remainingCapacity() {
        // Built from two separate sums, so it is only approximate while producers or the consumer
        // are active.
        return capacity() - size();
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        // BlockingQueue forbids draining a queue into itself.
        if (c == this) {
            throw new IllegalArgumentException();
        }
        return drain(c::add, maxElements);
    }

    @Override
    public boolean relaxedOffer(E e) {
        return offer(e);
    }

    @Override
    public E relaxedPoll() {
        return poll();
    }

    @Override
    public E relaxedPeek() {
        return peek();
    }

    @Override
    public int capacity() {
        int capacity = 0;
        for (MpscArrayQueue<E> q : queues) {
            capacity += q.capacity();
        }
        return capacity;
    }

    @Override
    public int drain(Consumer<E> c) {
        return drain(c, capacity());
    }

    @Override
    public int drain(Consumer<E> c, int limit) {
        int n = 0;
        E e;
        // Stops at the limit or at the first empty poll, whichever comes first.
        while (n < limit && (e = poll()) != null) {
            c.accept(e);
            n++;
        }
        return n;
    }

    @Override
    public void drain(Consumer<E> c, WaitStrategy wait, ExitCondition exit) {
        // The idle count grows with each empty poll for the wait strategy and resets to zero
        // whenever an element arrives.
        int idle = 0;
        while (exit.keepRunning()) {
            E e = poll();
            if (e == null) {
                idle = wait.idle(idle);
            } else {
                idle = 0;
                c.accept(e);
            }
        }
    }

    @Override
    public int fill(Supplier<E> s) {
        return fill(s, capacity());
    }

    @Override
    public int fill(Supplier<E> s, int limit) {
        int n = 0;
        // Another producer can fill the last slot between this size check and the offer. The inner
        // loop then spins until the element fits, so a supplied element is never dropped.
        while (n < limit && size() < capacity()) {
            E e = s.get();
            while (!offer(e)) {
                Thread.onSpinWait();
            }
            n++;
        }
        return n;
    }

    @Override
    public void fill(Supplier<E> s, WaitStrategy wait, ExitCondition exit) {
        int idle = 0;
        while (exit.keepRunning()) {
            // A zero count from fill means the queue was full when checked.
            if (fill(s, 1) == 0) {
                idle = wait.idle(idle);
            } else {
                idle = 0;
            }
        }
    }

    @Override
    public String toString() {
        // Shows only the class name, never the contents.
        return getClass().getName();
    }
}
