package com.alrivo.runtime.components;

import com.alrivo.runtime.containers.ITaskEvent;

/**
 * Contract for components that take events from publishing instances; the default is queued,
 * asynchronous delivery.
 */
public interface Subscriber
{
    /**
     * Receives an event from a publishing instance.
     * 
     * @param intanceNumber Instance Number of the publishing target
     * @param ie event received
     * @throws Exception on any failure while handling the event
     */
    public void receive(int intanceNumber, ITaskEvent ie) throws Exception;

    /**
     * Determines whether this subscriber ( generally a target ) can receive data synchronously without queue.
     * By default, it cannot.
     * 
     * If returns false, Interface receiving data from this Subscriber should queue messages and calls {@link #receive(int, ITaskEvent)} asynchronously.
     * If returns true, Interface receiving data from this Subscriber can call {@link #receive(int, ITaskEvent)} directly.
     */
    default public boolean canReceiveDataSynchronously(){ return false; }
}
