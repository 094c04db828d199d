/*
 * JMX MXBean interface whose three getters become read-only attributes describing one source.
 */
package com.alrivo.runtime.monitor;

@SuppressWarnings("unused")
public interface SourceHealthMXBean {
    long getLastEventTime();
    float getEventRate();
    String getFqSourceName();
}
