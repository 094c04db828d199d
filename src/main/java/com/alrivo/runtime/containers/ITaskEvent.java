package com.alrivo.runtime.containers;

/**
 * What travels between the components of a flow: the events added by one step and the events it
 * removed.
 */
public interface ITaskEvent {

    IBatch<WAEvent> batch();

    /**
     * TaskEvent returns an empty batch here rather than null when nothing was removed.
     */
    IBatch<WAEvent> removedBatch();
}
