package com.alrivo.runtime.components;

import com.alrivo.runtime.containers.ITaskEvent;

/**
 * A component that takes events in and publishes events out.
 */
public interface PubSub extends Publisher, Subscriber
{
    /**
     * A FlowComponent subclass meets this through its inherited publish.
     */
    public void publish(ITaskEvent event) throws Exception;
}
