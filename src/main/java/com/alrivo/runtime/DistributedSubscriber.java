/*
 * A callback that is handed a task event together with a DistLink.
 */
package com.alrivo.runtime;

import com.alrivo.runtime.containers.ITaskEvent;

public interface DistributedSubscriber
{
   void receive(DistLink link, ITaskEvent event);
}
