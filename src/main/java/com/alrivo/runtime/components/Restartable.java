/*
 * Declares a start/stop lifecycle plus a running-state query for components.
 */
package com.alrivo.runtime.components;

public interface Restartable
{

  public void start() throws Exception;
  public void stop() throws Exception;
  public boolean isRunning();

}
