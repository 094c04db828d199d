/*
 * JMX MXBean interface whose four getters become read-only attributes describing one target.
 */
package com.alrivo.runtime.monitor;

@SuppressWarnings("unused")
public interface TargetHealthMXBean {

    long getLastWriteTime();
    long getEventRate();
    String getFqTargetName();
    String getLagEnd2EndJson();

}
