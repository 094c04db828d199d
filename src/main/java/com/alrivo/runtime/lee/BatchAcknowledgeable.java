package com.alrivo.runtime.lee;

/**
 * Marks a target adapter that acknowledges the events it writes in batches, so that the lag of an
 * event is measured when its batch is acknowledged rather than when it arrives.
 */
public interface BatchAcknowledgeable {
}
