package com.alrivo.runtime.components;

import java.util.Objects;

/**
 * A subscriber as one channel knows it: the events go to the subscriber under the link's id. Two
 * links are equal when both subscriber and id are.
 */
public class Link
{
    public final Subscriber subscriber;
    public final int linkID;

    public Link(Subscriber subscriber, int linkID)
    {
        this.subscriber = subscriber;
        this.linkID = linkID;
    }

    public Link(Subscriber subscriber)
    {
        this(subscriber, 0);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Link))
            return false;
        Link other = (Link) obj;
        // The subscriber is compared by identity, not by equals, and hashCode uses
        // identityHashCode to match. One subscriber under two link ids gives two distinct links.
        return subscriber == other.subscriber && linkID == other.linkID;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(System.identityHashCode(subscriber), linkID);
    }

    @Override
    public String toString()
    {
        return subscriber + "#" + linkID;
    }
}
