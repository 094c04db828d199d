/*
 * Pairs an event with the user stream ID it was sent under; both fields are final.
 */
package com.alrivo.runtime;

import com.alrivo.runtime.containers.ITaskEvent;

public class TaskEventWithStreamID {
    public final int userStreamID;
    public final ITaskEvent event;

    public TaskEventWithStreamID(int id, ITaskEvent e) {
        this.userStreamID = id;
        this.event = e;
    }
}
