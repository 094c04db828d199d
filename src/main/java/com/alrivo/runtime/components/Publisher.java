package com.alrivo.runtime.components;

import com.alrivo.runtime.channels.Channel;

/**
 * A component whose events others can subscribe to, through its channel.
 */
public interface Publisher
{
    /**
     * Subscribers attach to this channel; a Source returns null before connectParts.
     */
    public Channel getChannel();
}
