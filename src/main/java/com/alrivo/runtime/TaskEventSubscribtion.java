/*
 * Binds a user stream ID to a shared queue so that every event sent through it is tagged with that
 * ID. offer returns false instead of waiting when the queue has no room, while put blocks until
 * there is room.
 */
package com.alrivo.runtime;

import com.alrivo.runtime.containers.ITaskEvent;

import java.util.concurrent.BlockingQueue;

public class TaskEventSubscribtion {
    private final int userStreamID;
    private final BlockingQueue<TaskEventWithStreamID> channel;

    public TaskEventSubscribtion(int id, BlockingQueue<TaskEventWithStreamID> channel) {
        this.userStreamID = id;
        this.channel = channel;
    }
    public boolean offer(ITaskEvent e) {
        return channel.offer(new TaskEventWithStreamID(userStreamID, e));
    }
    public void put(ITaskEvent e) throws InterruptedException {
        channel.put(new TaskEventWithStreamID(userStreamID, e));
    }
}
