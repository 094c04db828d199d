/*
 * A single-method callback that delivers an event container along with an active-handlers epoch
 * and a lag marker.
 */
package com.alrivo.runtime;

import com.alrivo.runtime.exceptions.NodeNotFoundException;

public interface ChannelEventHandler
{
  public void sendEvent(EventContainer ev, int activeHandlersEpoch, LagMarker lm) throws InterruptedException, NodeNotFoundException;
}
