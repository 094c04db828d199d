/*
 * Single-method hook for handing any Event to a listener.
 */
package com.alrivo.appmanager.event;

public interface NodeEventCallback {
    public void call(Event event);
}
